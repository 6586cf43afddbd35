/*
 * Drives dual-SIM phones through MSimTelephonyManager and MSimSmsManager, obtained by reflection,
 * plus an ITelephonyMSim binder from phone_msim. Each is fetched lazily and cached per instance.
 * create keeps the inherited handler only when getSubscriberId(int) can be called. initDefaults
 * chooses which call-log column records the SIM, and per-slot queries pass the slot index straight
 * to the int-taking methods.
 */
package com.zenvenex.sim;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.CallLog;

import com.zenvenex.commons.CursorUtils;
import com.zenvenex.commons.DualSimUtils;
import com.zenvenex.commons.Reflect;
import com.zenvenex.commons.ServiceManagerProxy;

public final class MSimCardAccess extends AbsDualSim {

    /**
     * Cached binder that stays null until a lookup succeeds, so each call retries after a failure.
     */
    private com.android.internal.telephony.ITelephonyMSim telephony_msim;
    private Object smsManager;
    private Object telephonyManager;

    public MSimCardAccess() {
        telephony_msim = null;
        smsManager = null;
        telephonyManager = null;
    }

    @Override
    protected final Object getTelephonyStub(int i) {
        return loadTelephony();
    }

    @Override
    public final SimCallHandler create(Context context, boolean useBusy) {
        SimCallHandler handler = super.create(context, useBusy);
        if (handler != null) {
            Object tm = getTelephonyManager(0);
            try {
                // The dead throw only makes the NoSuchMethodException catch compile. A missing
                // method discards the handler; other errors leave it.
                if (false) throw (NoSuchMethodException) null;
                Reflect.invokeMethod(tm, "getSubscriberId", new Object[]{ Integer.valueOf(0) });
            } catch (NoSuchMethodException e) {
                handler = null;
            } catch (Throwable t) {
            }
        }
        return handler;
    }

    @Override
    public final boolean directCall(Context context, String number, int simSlotPos) {
        // Stays true unless startActivity throws; success means the intent was handed off, not
        // that the call connected.
        boolean isCalled = true;
        Intent intent = new Intent("android.intent.action.CALL", Uri.fromParts("tel",
                number, null));
        intent.putExtra("subscription", simSlotPos);
        intent.putExtra("SPECIFIED_SUB", simSlotPos);
        intent.putExtra("Bluetooth", "true");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Throwable t) {
            isCalled = false;
        }
        return isCalled;
    }

    @Override
    public final int getPriority() {
        return 30;
    }

    @Override
    public final String getImsi(int simSlotPos, Context context) {
        Object tm = getTelephonyManager(simSlotPos);
        String imsi = null;
        try {
            imsi = (String) Reflect.invokeMethod(tm, "getSubscriberId",
                    new Object[]{ Integer.valueOf(simSlotPos) });
        } catch (Throwable t) {
        }
        return imsi;
    }

    private com.android.internal.telephony.ITelephonyMSim loadTelephony() {
        if (telephony_msim == null) {
            try {
                telephony_msim = com.android.internal.telephony.ITelephonyMSim.Stub.asInterface(ServiceManagerProxy.getService("phone_msim"));
            } catch (Throwable t) {
                Object[] objArr = new Object[4];
                objArr[0] = tag;
                objArr[1] = "getITelephonyMSim path=";
                objArr[2] = DualSimUtils.getMsimInterfaceDescriptor();
                objArr[3] = t;
            }
        }
        return telephony_msim;
    }

    @Override
    protected final Object getTelephonyManager(int simSlotPos) {
        // Reused once fetched; after a failure it stays null and the next call tries again.
        if (telephonyManager == null) {
            try {
                telephonyManager = Reflect.invokeStaticMethodWithTypes("android.telephony.MSimTelephonyManager",
                        "getDefault", (Object[]) null, (Class[]) null);
            } catch (Throwable t) {
            }
        }
        return telephonyManager;
    }

    @Override
    public final String getSimOperator(int simSlotPos) {
        Object tm = getTelephonyManager(simSlotPos);
        String simOperatorInfo;
        try {
            // Any Exception, such as a missing int overload, falls back to the base
            // getSimOperator.
            simOperatorInfo = (String) Reflect.invokeMethod(tm, "getSimOperator",
                    new Object[]{ Integer.valueOf(simSlotPos) });
        } catch (Exception e) {
            simOperatorInfo = super.getSimOperator(simSlotPos);
        }
        return simOperatorInfo;
    }

    @Override
    protected final Object getSmsManagerStub(int position) {
        // Position is ignored; once obtained, one MSimSmsManager instance serves both slots.
        if (smsManager == null) {
            try {
                smsManager = Reflect.invokeStaticMethodWithTypes("android.telephony.MSimSmsManager",
                        "getDefault", (Object[]) null, (Class[]) null);
            } catch (Throwable t) {
            }
        }
        return smsManager;
    }

    @Override
    protected final void initDefaults() {
        callLogExtraField = "sim_slot_type";
        msgExtraField = "sub_id";
        mmsExtraField = "sub_id";
        msgNetwork1 = "0";
        mmsNetwork1 = "0";
        // Calls, SMS and MMS all use 0 for the first SIM and 1 for the second.
        callNetwork1 = "0";
        msgNetwork2 = "1";
        mmsNetwork2 = "1";
        callNetwork2 = "1";
        // Any non-zero hasColumn result for sim_slot_type switches the call-log field to sub_id;
        // only zero keeps sim_slot_type.
        if (CursorUtils.hasColumn(DualSimUtils.appContext, CallLog.Calls.CONTENT_URI, "sim_slot_type") != 0) {
            callLogExtraField = "sub_id";
        }
    }

    @Override
    public final boolean isSimReady(int index) {
        boolean isReady;
        try {
            // A failure or null state is printed and reported as not ready; only 5 means ready.
            isReady = ((Integer) Reflect.invokeMethod(getTelephonyManager(index),
                    "getSimState", new Object[]{ Integer.valueOf(index) })).intValue() == 5;
        } catch (Exception e) {
            e.printStackTrace();
            isReady = false;
        }
        return isReady;
    }
}
