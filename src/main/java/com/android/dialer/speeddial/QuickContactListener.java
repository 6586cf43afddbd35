/*
 * Opens the quick contact card for the contact behind a tapped photo. The view ID gives the row,
 * and that row's raw_contact_id is resolved to a contact ID through the raw contacts table. The
 * card is then started with a contacts URI built from that ID.
 */
package com.android.dialer.speeddial;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;

import java.util.HashMap;

final class QuickContactListener implements View.OnClickListener {
    final SpeedDialAdapter adapter;

    QuickContactListener(SpeedDialAdapter speedDialAdapter) {
        adapter = speedDialAdapter;
    }

    public final void onClick(View view) {
        try {
            String contactId;
            int viewId = view.getId();
            // The view ID is the slot number; subtracting spinRange gives the list position, e.g.
            // slot 7 with spinRange 1 reads row 6.
            String rawContactId = (String) ((HashMap)
                    adapter.activity.speedDialItems.get(viewId - adapter.activity.spinRange))
                    .get("raw_contact_id");
            String resolvedId = null;
            if (!TextUtils.isEmpty(rawContactId)) {
                // A profile raw contact ID is kept as a fallback in case the query below finds no
                // row; a found row replaces it.
                if (ContactsContract.isProfileId(Long.valueOf(rawContactId))) {
                    resolvedId = rawContactId;
                }
                // Looks up the raw contact's contact_id using the shared idProjection; only the
                // first row is read.
                Cursor cursor = adapter.activity.getContentResolver().query(
                    ContactsContract.RawContacts.CONTENT_URI,
                    SpeedDialActivity.idProjection,
                    "_id=" + Long.valueOf(rawContactId),
                    null,
                    null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        resolvedId = cursor.getString(cursor.getColumnIndex("contact_id"));
                    }
                    cursor.close();
                }
                // A row with no raw_contact_id, or with a non-profile ID the query cannot resolve,
                // ends with a null contact ID, and no card opens.
                contactId = resolvedId;
            } else {
                contactId = null;
            }
            if (contactId != null) {
                Uri uri = ContentUris.withAppendedId(
                    ContactsContract.Contacts.CONTENT_URI, Long.valueOf(contactId));
                Intent intent = new Intent("com.android.contacts.action.QUICK_CONTACT");
                intent.setData(uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                adapter.activity.startActivity(intent);
            }
        } catch (ArrayIndexOutOfBoundsException ignored) {
        }
    }
}
