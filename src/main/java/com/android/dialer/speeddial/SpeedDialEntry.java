/*
 * Plain holder for one stored assignment: slot number, data key, raw contact and contact IDs,
 * number, name and photo ID. applyEntries copies it into a row map at position slot - 1.
 */
package com.android.dialer.speeddial;

public final class SpeedDialEntry {
    public int contactId;
    public String displayName;
    public int dataKey;
    public String number = null;
    public int photoId;
    public int rawContactId;
    public int slot;

    public SpeedDialEntry(int slot, int dataKey, int rawContactId, String number,
                          String displayName, int photoId, int contactId) {
        this.slot = slot;
        this.dataKey = dataKey;
        this.rawContactId = rawContactId;
        this.number = number;
        this.displayName = displayName;
        this.photoId = photoId;
        this.contactId = contactId;
    }
}
