/*
 * Shows a short toast saying the slot is already taken; SpeedDialAdapter fits it to rows in pick
 * mode, and which view was tapped does not matter.
 */
package com.android.dialer.speeddial;

import android.view.View;
import android.widget.Toast;

import com.kk.dialer.R;

final class AlreadyAssignedListener implements View.OnClickListener {
    final SpeedDialActivity activity;

    AlreadyAssignedListener(SpeedDialActivity speedDialActivity) {
        activity = speedDialActivity;
    }

    public final void onClick(View view) {
        Toast.makeText(activity, R.string.speed_dial_already_assigned,
                       Toast.LENGTH_SHORT).show();
    }
}
