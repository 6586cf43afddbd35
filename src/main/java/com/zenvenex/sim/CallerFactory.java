/*
 * Tries the MsimSlotProvider handler first and falls back to BluetoothCaller when it yields null,
 * so the result is null only if both fail.
 */
package com.zenvenex.sim;

import android.content.Context;

public final class CallerFactory implements SimProvider {
    @Override
    public final SimCallHandler create(Context context, boolean detectOnly) {
        SimCallHandler p = new MsimSlotProvider().create(context, detectOnly);
        if (p == null) {
            p = new BluetoothCaller().create(context, detectOnly);
        }
        return p;
    }

    @Override
    public final int getPriority() {
        return 5;
    }
}
