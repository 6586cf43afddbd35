/*
 * Reaches dual-SIM telephony through the MSimTelephonyManager and MSimSmsManager singletons, found
 * by reflection, and the phone_msim binder service. It supplies the slot-aware call, IMSI,
 * operator and SIM-state operations that AbsDualSim builds on. create keeps the base handler only
 * if getSubscriberId(int) exists. initDefaults picks the column and values that tag calls, SMS and
 * MMS per SIM, and adjusts the call values to the device identity or the call log.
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

public final class JsrMsimCardAccess extends AbsDualSim {

    private Object smsManager = null;
    private Object telephonyManager = null;

    public JsrMsimCardAccess() {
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
            // The never-taken throw keeps the NoSuchMethodException catch legal whatever
            // invokeMethod declares. Only a missing method rejects the handler; other failures
            // keep it.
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
        // The result is true as soon as startActivity does not throw, which says nothing about
        // whether the call connected. NEW_TASK is needed because context need not be an Activity.
        Intent intent = new Intent("android.intent.action.CALL", Uri.fromParts("tel",
                number, null));
        intent.putExtra("subscription", simSlotPos);
        intent.putExtra("Bluetooth", "true");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        boolean isCalled = false;
        try {
            context.startActivity(intent);
            isCalled = true;
        } catch (Throwable t) {
        }
        return isCalled;
    }

    @Override
    public final int getPriority() {
        return 35;
    }

    @Override
    public final String getImsi(int simSlotPos, Context context) {
        Object tm = getTelephonyManager(simSlotPos);
        String imsi = null;
        try {
            imsi = (String) Reflect.invokeMethod(tm, "getSubscriberId",
                    new Object[]{ Integer.valueOf(simSlotPos) });
        } catch (Throwable e) {
        }
        return imsi;
    }

    private static com.android.internal.telephony.ITelephonyMSim loadTelephony() {
        com.android.internal.telephony.ITelephonyMSim telephony = null;
        try {
            telephony = com.android.internal.telephony.ITelephonyMSim.Stub.asInterface(ServiceManagerProxy.getService("phone_msim"));
        } catch (Throwable t) {
        }
        return telephony;
    }

    @Override
    protected final Object getTelephonyManager(int simSlotPos) {
        // Cached after the first success; while the reflective getDefault fails, the field stays
        // null and the next call retries.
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
            // Exceptions fall back to the base implementation, whereas getImsi above swallows any
            // Throwable and returns null.
            simOperatorInfo = (String) Reflect.invokeMethod(tm, "getSimOperator",
                    new Object[]{ Integer.valueOf(simSlotPos) });
        } catch (Exception e) {
            simOperatorInfo = super.getSimOperator(simSlotPos);
        }
        return simOperatorInfo;
    }

    @Override
    protected final Object getSmsManagerStub(int simSlotPos) {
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
        msgNetwork2 = "1";
        mmsNetwork2 = "1";
        // Call-log values start at 1 and 2 here, while SMS and MMS use 0 and 1.
        callNetwork1 = "1";
        callNetwork2 = "2";
        String manufacturer = DualSimUtils.getManufacturer();
        String model = DualSimUtils.getModel();
        if (manufacturer != null && model != null) {
            // Both identity checks ignore case and need a non-null manufacturer and model;
            // otherwise 1 and 2 stay. Example: on another device, if existsEither is true for 0
            // and false for 2 in the subscription column, calls map to 0 and 1.
            if (manufacturer.toLowerCase().indexOf("jsr") >= 0 && model.toLowerCase().indexOf("d10") >= 0) {
                callNetwork1 = "0";
                callNetwork2 = "1";
            } else if (CursorUtils.existsEither(DualSimUtils.appContext, CallLog.Calls.CONTENT_URI, callLogExtraField, "0", "0")
                    && !CursorUtils.existsEither(DualSimUtils.appContext, CallLog.Calls.CONTENT_URI, callLogExtraField, "2", "2")) {
                callNetwork1 = "0";
                callNetwork2 = "1";
            }
        }
    }

    @Override
    public final boolean isSimReady(int index) {
        Object telephonyManager = getTelephonyManager(index);
        boolean isReady = false;
        try {
            // A null or non-Integer result throws inside the try, so every failure reads as not
            // ready; only a state of 5 counts as ready.
            isReady = ((Integer) Reflect.invokeMethod(telephonyManager, "getSimState",
                    new Object[]{ Integer.valueOf(index) })).intValue() == 5;
        } catch (Exception e) {
        }
        return isReady;
    }
}
