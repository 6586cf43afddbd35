/*
 * Covers devices where the standard TelephonyManager and SmsManager accept a slot index. It
 * reaches the phone binder as ITelephony and tags calls, SMS and MMS under sub_id with values 0
 * and 1. create keeps the base handler only when getSubscriberId(int) can be called on the system
 * TelephonyManager. Each per-slot query forwards the slot to that method by reflection.
 */
package com.zenvenex.sim;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;

import com.zenvenex.commons.DualSimUtils;
import com.zenvenex.commons.Reflect;
import com.zenvenex.commons.ServiceManagerProxy;

public final class PhoneCardAccess extends AbsDualSim {

    /**
     * Cached phone binder; the constructor leaves it at Java's default null, and loadTelephony
     * fills it on the first success.
     */
    private com.android.internal.telephony.ITelephony telephony;
    private Object smsManager;
    private Object telephonyManager;

    public PhoneCardAccess() {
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
                // The never-taken throw keeps the NoSuchMethodException catch legal; only a
                // missing getSubscriberId(int) rejects the handler.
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
        boolean isCalled = true;
        Intent intent = new Intent("android.intent.action.CALL", Uri.fromParts("tel",
                number, null));
        // The slot is passed under a capitalised Subscription key; the result is false only if
        // startActivity throws.
        intent.putExtra("Subscription", simSlotPos);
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
        return 31;
    }

    @Override
    public final String getImsi(int simSlotPos, Context context) {
        Object tm = getTelephonyManager(simSlotPos);
        String imsi = null;
        try {
            // Any Throwable, including a missing method, yields null rather than an exception.
            imsi = (String) Reflect.invokeMethod(tm, "getSubscriberId",
                    new Object[] { Integer.valueOf(simSlotPos) });
        } catch (Throwable t) {
        }
        return imsi;
    }

    private com.android.internal.telephony.ITelephony loadTelephony() {

        if (telephony == null) {
            try {
                telephony = com.android.internal.telephony.ITelephony.Stub.asInterface(ServiceManagerProxy.getService("phone"));
            } catch (Exception e) {
            }
        }
        return telephony;
    }

    @Override
    protected final Object getTelephonyManager(int simSlotPos) {
        if (telephonyManager == null) {
            try {
                // Requires DualSimUtils.appContext to be set; a failure leaves null and the next
                // call retries.
                telephonyManager = DualSimUtils.appContext.getSystemService(Context.TELEPHONY_SERVICE);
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
            simOperatorInfo = (String) Reflect.invokeMethod(tm, "getSimOperator",
                    new Object[]{ Integer.valueOf(simSlotPos) });
        } catch (Exception e) {
            simOperatorInfo = super.getSimOperator(simSlotPos);
        }
        return simOperatorInfo;
    }

    @Override
    protected final Object getSmsManagerStub(int simSlotPos) {
        // The slot is ignored; the default SmsManager is cached once.
        if (smsManager == null) {
            try {
                smsManager = SmsManager.getDefault();
            } catch (Throwable t) {
            }
        }
        return smsManager;
    }

    @Override
    protected final void initDefaults() {
        // No runtime checks: every field is sub_id, and calls and messages both use 0 for the
        // first slot and 1 for the second.
        msgExtraField = "sub_id";
        mmsExtraField = "sub_id";
        callLogExtraField = "sub_id";
        msgNetwork1 = "0";
        mmsNetwork1 = "0";
        callNetwork1 = "0";
        msgNetwork2 = "1";
        mmsNetwork2 = "1";
        callNetwork2 = "1";
    }

    @Override
    public final boolean isSimReady(int index) {
        boolean isReady;
        try {
            // Failures, including a null state, are printed and reported as not ready; only 5
            // counts as ready.
            isReady = ((Integer) Reflect.invokeMethod(getTelephonyManager(index),
                    "getSimState", new Object[]{ Integer.valueOf(index) })).intValue() == 5;
        } catch (Exception e) {
            e.printStackTrace();
            isReady = false;
        }
        return isReady;
    }
}
