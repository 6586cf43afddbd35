/*
 * Turns a tap on an empty row into an assignment request: the tapped view's ID is the slot number,
 * which pickNumber receives unchanged.
 */
package com.android.dialer.speeddial;

import android.view.View;

final class AddContactListener implements View.OnClickListener {
    final SpeedDialAdapter adapter;

    AddContactListener(SpeedDialAdapter speedDialAdapter) {
        adapter = speedDialAdapter;
    }

    public final void onClick(View view) {
        try {
            int id = view.getId();
            // An ArrayIndexOutOfBoundsException thrown here is swallowed, so the tap then does
            // nothing.
            adapter.activity.pickNumber(id);
        } catch (ArrayIndexOutOfBoundsException ignored) {
        }
    }
}
