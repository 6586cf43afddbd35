package com.yulong.android.telephony;

/**
 * Stand-in for the SMS manager of a Coolpad dual-SIM phone (a device, not rebuilt here).
 * CoolPadDualSim only checks that the phone has one.
 */
public final class CPSmsManager {
    private static final CPSmsManager DEFAULT = new CPSmsManager();

    public static CPSmsManager getDefault() {
        return DEFAULT;
    }
}
