/*
 * Holds the display name and the round-or-square flag that ContactPhotoManager's letter tile is
 * drawn from.
 */
package com.android.contacts.common;

/**
 * What a default contact image is drawn from when a contact has no photo.
 */
public final class DefaultImageRequest {
    public final String displayName;
    public final boolean isCircular;

    public DefaultImageRequest(String displayName, String identifier, int contactType,
                               boolean isCircular) {
        this.displayName = displayName;
        this.isCircular = isCircular;
    }

    public DefaultImageRequest(String displayName, String identifier, boolean isCircular) {
        // Passes contact type 0 on to the full constructor.
        this(displayName, identifier, 0, isCircular);
    }
}
