/*
 * Dials the number stored for a tapped row; SpeedDialAdapter fits it to the voicemail and
 * emergency rows.
 */
package com.android.dialer.speeddial;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import java.util.HashMap;

final class CallClickListener implements View.OnClickListener {
    final SpeedDialAdapter adapter;

    CallClickListener(SpeedDialAdapter speedDialAdapter) {
        adapter = speedDialAdapter;
    }

    public final void onClick(View view) {
        try {
            int id = view.getId();
            // The view ID is the slot number, so subtracting spinRange gives the list position:
            // slot 1 with spinRange 1 is position 0. This also overwrites the activity's shared
            // selectedNumber.
            adapter.activity.selectedNumber = id - adapter.activity.spinRange;
            // An empty or missing phone, such as a voicemail number the device does not report,
            // leaves the tap without effect.
            if (!TextUtils.isEmpty((CharSequence) ((HashMap)
                    adapter.activity.speedDialItems.get(adapter.activity.selectedNumber))
                    .get("phone"))) {
                Intent intent = new Intent("android.intent.action.CALL");
                intent.setData(Uri.parse("tel:" + ((HashMap)
                                       adapter.activity.speedDialItems.get(adapter.activity.selectedNumber))
                                   .get("phone")));
                if (adapter.activity.dualSim) {
                    intent.putExtra("simSlot", 1);
                }
                adapter.activity.startActivity(intent);
            }
        } catch (ArrayIndexOutOfBoundsException ignored) {
        }
    }
}
