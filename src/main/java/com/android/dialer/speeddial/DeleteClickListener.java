/*
 * Clears a slot when its delete control is tapped; the control's view ID is the slot number,
 * passed unchanged to clearSlot.
 */
package com.android.dialer.speeddial;

import android.view.View;

final class DeleteClickListener implements View.OnClickListener {
    final SpeedDialAdapter adapter;

    DeleteClickListener(SpeedDialAdapter speedDialAdapter) {
        adapter = speedDialAdapter;
    }

    public final void onClick(View view) {
        try {
            int id = view.getId();
            // An ArrayIndexOutOfBoundsException thrown while clearing is swallowed, so the tap
            // ends quietly.
            adapter.activity.clearSlot(id);
        } catch (ArrayIndexOutOfBoundsException ignored) {
        }
    }
}
