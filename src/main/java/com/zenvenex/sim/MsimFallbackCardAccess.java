/*
 * Provides the same reflective MSimTelephonyManager, MSimSmsManager and phone_msim access as the
 * MSim handlers. Call-log SIM values default to 0 and 1 and move to 1 and 2 when the call log
 * suggests that numbering. Most lookups here catch Exception rather than Throwable, so an Error
 * raised inside them propagates to the caller.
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

public final class MsimFallbackCardAccess extends AbsDualSim {

    private Object smsManager = null;
    private Object telephonyManager = null;

    public MsimFallbackCardAccess() {
    }

    @Override
    protected final Object getTelephonyStub(int i) {
        return loadTelephony();
    }

    @Override
    public final SimCallHandler create(Context context, boolean useBusy) {
        SimCallHandler handler = super.create(context, useBusy);
        if (handler == null) {
            return handler;
        }
        Object tm = getTelephonyManager(0);
        try {
            // The unreachable throw just lets the NoSuchMethodException catch compile; only that
            // exception drops the handler.
            if (false) throw (NoSuchMethodException) null;
            Reflect.invokeMethod(tm, "getSubscriberId", new Object[]{ Integer.valueOf(0) });
        } catch (NoSuchMethodException e) {
            handler = null;
        } catch (Throwable t) {
        }
        return handler;
    }

    @Override
    public final boolean directCall(Context context, String number, int simSlotPos) {
        // Returns true only once startActivity returns without an Exception; the slot goes in the
        // subscription extra.
        Intent intent = new Intent("android.intent.action.CALL", Uri.fromParts("tel",
                number, null));
        intent.putExtra("subscription", simSlotPos);
        intent.putExtra("Bluetooth", "true");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        boolean isCalled = false;
        try {
            context.startActivity(intent);
            isCalled = true;
        } catch (Exception e) {
        }
        return isCalled;
    }

    @Override
    public final int getPriority() {
        return 34;
    }

    @Override
    public final String getImsi(int simSlotPos, Context context) {
        Object tm = getTelephonyManager(simSlotPos);
        String imsi = null;
        try {
            // Only Exception is caught, so an Error from the reflective call reaches the caller
            // instead of yielding null.
            imsi = (String) Reflect.invokeMethod(tm, "getSubscriberId",
                    new Object[]{ Integer.valueOf(simSlotPos) });
        } catch (Exception e) {
        }
        return imsi;
    }

    private static com.android.internal.telephony.ITelephonyMSim loadTelephony() {
        // Static and uncached: every getTelephonyStub call repeats the phone_msim lookup.
        com.android.internal.telephony.ITelephonyMSim telephony = null;
        try {
            telephony = com.android.internal.telephony.ITelephonyMSim.Stub.asInterface(ServiceManagerProxy.getService("phone_msim"));
        } catch (Exception e) {
        }
        return telephony;
    }

    @Override
    protected final Object getTelephonyManager(int simSlotPos) {
        // Fetched once and reused; a failed fetch leaves null and is retried on the next call.
        if (telephonyManager == null) {
            try {
                telephonyManager = Reflect.invokeStaticMethodWithTypes("android.telephony.MSimTelephonyManager",
                        "getDefault", (Object[]) null, (Class[]) null);
            } catch (Exception e) {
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
        // Reflective MSimSmsManager, cached for both slots; failures of any kind leave null.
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
        callLogExtraField = "subscription";
        msgExtraField = "sub_id";
        mmsExtraField = "sub_id";
        msgNetwork1 = "0";
        mmsNetwork1 = "0";
        callNetwork1 = "0";
        msgNetwork2 = "1";
        mmsNetwork2 = "1";
        callNetwork2 = "1";
        // Example: if existsEither is false for 0 but true for 2 in the subscription column, calls
        // map to 1 and 2; otherwise they stay 0 and 1.
        if (!CursorUtils.existsEither(DualSimUtils.appContext, CallLog.Calls.CONTENT_URI, callLogExtraField, "0", "0")
                && CursorUtils.existsEither(DualSimUtils.appContext, CallLog.Calls.CONTENT_URI, callLogExtraField, "2", "2")) {
            callNetwork1 = "1";
            callNetwork2 = "2";
        }
    }

    @Override
    public final boolean isSimReady(int index) {
        Object telephonyManager = getTelephonyManager(index);
        // A null manager returns false without any call, and a failed or non-Integer result is
        // also false; only 5 counts as ready.
        if (telephonyManager != null) {
            try {
                return ((Integer) Reflect.invokeMethod(telephonyManager, "getSimState",
                        new Object[]{ Integer.valueOf(index) })).intValue() == 5;
            } catch (Exception e) {
            }
        }
        return false;
    }
}
