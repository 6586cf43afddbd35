/*
 * Handles the phone chooser opened by SpeedDialActivity.pickNumber. A tap maps the chosen index to
 * a data row ID through the adapter's rowIds and assigns it to the selected slot. Any dismissal
 * closes the cursor.
 */
package com.android.dialer.speeddial;

import android.content.DialogInterface;
import android.database.Cursor;

final class PhoneChoiceListener implements DialogInterface.OnClickListener,
        DialogInterface.OnDismissListener {
    final SpeedDialActivity activity;
    private final Cursor cursor;
    private final PhoneChoiceAdapter adapter;

    PhoneChoiceListener(SpeedDialActivity speedDialActivity, Cursor cursor,
                        PhoneChoiceAdapter adapter) {
        activity = speedDialActivity;
        this.cursor = cursor;
        this.adapter = adapter;
    }

    public final void onClick(DialogInterface dialogInterface, int index) {
        dialogInterface.dismiss();
        if (cursor != null) {
            cursor.close();
        }
        long dataId;
        // A tap on a row whose ID was never recorded yields -1, which assignContact treats as no
        // choice.
        if (index >= adapter.rowIds.size()) {
            dataId = -1L;
        } else {
            dataId = ((Long) adapter.rowIds.get(index)).longValue();
        }
        // With a null URI, assignContact stores the choice without reloading the list.
        activity.assignContact(dataId, null);
    }

    /**
     * Cancel and back close the chooser without a choice; the cursor is closed then too.
     */
    public final void onDismiss(DialogInterface dialogInterface) {
        if (cursor != null) {
            cursor.close();
        }
    }
}
