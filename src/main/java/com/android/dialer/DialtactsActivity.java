/*
 * Gives other screens the dialer's action bar colour, read from the app's colour resources.
 */
package com.android.dialer;

import android.content.Context;

import com.kk.dialer.R;

public class DialtactsActivity {
    /**
     * The dialer's action bar colour, shared by its screens.
     */
    public static int getActionBarColor(Context context) {
        return context.getResources().getColor(R.color.actionbar_background_color);
    }
}
