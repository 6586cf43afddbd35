package com.yulong.android.telephony;

/**
 * Stand-in for the telephony manager of a Coolpad dual-SIM phone (a device, not rebuilt here), with
 * the members that CoolPadDualSim reaches by reflection. Slots are numbered from 1. A phone without
 * this vendor API has no default manager: getDefault gives null until a caller puts SIM cards in.
 */
public final class CPTelephonyManager {
    private static CPTelephonyManager defaultManager;
    private final String[] subscriberIds = new String[2];
    private final String[] operators = new String[2];
    private final int[] states = {1, 1};

    public static CPTelephonyManager getDefault() {
        return defaultManager;
    }

    /**
     * Puts a card in slot 1 or 2 of the phone: its IMSI, its operator (MCC+MNC) and its SIM state.
     */
    public static void insertSimCard(int slot, String subscriberId, String operator, int state) {
        if (defaultManager == null) {
            defaultManager = new CPTelephonyManager();
        }
        defaultManager.subscriberIds[slot - 1] = subscriberId;
        defaultManager.operators[slot - 1] = operator;
        defaultManager.states[slot - 1] = state;
    }

    /**
     * Takes the vendor API away again, as on a phone without it.
     */
    public static void removeAll() {
        defaultManager = null;
    }

    public String getDualSubscriberId(int slot) {
        return subscriberIds[slot - 1];
    }

    public String getSimOperator(int slot) {
        return operators[slot - 1];
    }

    public int getDualSimState(int slot) {
        return states[slot - 1];
    }
}
