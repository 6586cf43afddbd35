/*
 * Routes dual-SIM calls, IMSI lookups and SIM-state checks through reflected multi-SIM telephony
 * and SMS managers and the "phone_msim" binder service. create first defers to the base detection,
 * then rejects the device when the multi-SIM manager lacks getSubscriberId(int). initDefaults
 * fills the per-slot IDs used for messages, MMS and the call log, starting from "0" and "1". It
 * replaces each with that slot's mSimId when a SIM-info helper reports one. directCall starts a
 * CALL activity tagged with the slot and a "Bluetooth" extra.
 */
package com.zenvenex.sim;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zenvenex.commons.DualSimUtils;
import com.zenvenex.commons.Reflect;
import com.zenvenex.commons.ServiceManagerProxy;

public final class BluetoothCaller extends AbsDualSim {
    /**
     * Cached multi-SIM telephony binder; it stays null until loadMsimTelephony manages to bind it.
     */
    private com.android.internal.telephony.msim.ITelephonyMSim telephonyExtend;
    private Object msimTelephonyManager;
    private Object msimSmsManager;

    @Override
    protected final Object getTelephonyStub(int simSlotPos) {
        // The slot argument is ignored, so both slots share the one binder.
        return loadMsimTelephony();
    }

    public BluetoothCaller() {
        this.telephonyExtend = null;
        this.msimTelephonyManager = null;
        this.msimSmsManager = null;
    }

    @Override
    public final SimCallHandler create(Context context, boolean detectOnly) {
        SimCallHandler path = super.create(context, detectOnly);
        if (path != null) {
            int simSlotPos = 0;
            // the multi-SIM manager must offer getSubscriberId(int)
            Object telMgr = getTelephonyManager(simSlotPos);
            // Only a missing method disqualifies the device: NoSuchMethodException returns null so
            // the caller can try another handler, while any other Throwable from the probe is
            // ignored and the handler kept.
            try {
                if (false) throw (NoSuchMethodException) null;
                Reflect.invokeMethod(telMgr, "getSubscriberId", new Object[]{Integer.valueOf(simSlotPos)});
            } catch (NoSuchMethodException e) {
                return null;
            } catch (Throwable t) {
            }
        }
        return path;
    }

    @Override
    public final boolean directCall(Context context, String number, int simSlotPos) {
        boolean success = true;
        // Uri.fromParts encodes the number as the scheme-specific part, so characters such as '#'
        // stay in the number instead of starting a fragment.
        Intent intent = new Intent("android.intent.action.CALL", Uri.fromParts("tel", number, null));
        // "subscription" carries the raw slot index, not the network IDs that initDefaults
        // computes.
        intent.putExtra("subscription", simSlotPos);
        intent.putExtra("Bluetooth", "true");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Any launch failure, such as a missing CALL permission or no activity to handle the
        // intent, yields false instead of propagating.
        try {
            context.startActivity(intent);
        } catch (Throwable t) {
            success = false;
        }
        return success;
    }

    @Override
    public final int getPriority() {
        // Fixed rank for this handler, the lowest value among the handlers in this package.
        return 4;
    }

    @Override
    public final String getImsi(int simSlotPos, Context context) {
        Object telMgr = getTelephonyManager(simSlotPos);
        // Returns the slot's subscriber ID, or null when the manager is null or the reflected call
        // throws.
        try {
            return (String) Reflect.invokeMethod(telMgr, "getSubscriberId", new Object[]{Integer.valueOf(simSlotPos)});
        } catch (Throwable t) {
            return null;
        }
    }

    private com.android.internal.telephony.msim.ITelephonyMSim loadMsimTelephony() {
        // A failed lookup leaves the field null, so every later call retries the service lookup.
        if (this.telephonyExtend == null) {
            try {
                this.telephonyExtend = com.android.internal.telephony.msim.ITelephonyMSim.Stub.asInterface(ServiceManagerProxy.getService("phone_msim"));
            } catch (Throwable t) {
                Object[] arrayOfObject = new Object[4];
                arrayOfObject[0] = this.tag;
                arrayOfObject[1] = "getITelephonyMSim path=";
                arrayOfObject[2] = DualSimUtils.getMsimInterfaceDescriptor();
                arrayOfObject[3] = t;
            }
        }
        return this.telephonyExtend;
    }

    @Override
    protected final Object getTelephonyManager(int simSlotPos) {
        // getDefault is invoked on each call and the latest result is stored; if it throws, the
        // previously stored manager is returned unchanged.
        Object telMan = this.msimTelephonyManager;
        try {
            this.msimTelephonyManager = Reflect.invokeStaticMethodWithTypes("android.telephony.MSimTelephonyManager", "getDefault", null, null);
        } catch (Throwable t) {
        }
        return this.msimTelephonyManager;
    }

    @Override
    protected final Object getSmsManagerStub(int simSlotPos) {
        // Same refresh pattern as the telephony manager: re-fetched each call, with the old value
        // kept on failure.
        Object smsMan = this.msimSmsManager;
        try {
            this.msimSmsManager = Reflect.invokeStaticMethodWithTypes("android.telephony.MSimSmsManager", "getDefault", null, null);
        } catch (Throwable t) {
        }
        return this.msimSmsManager;
    }

    @Override
    protected final void initDefaults() {
        // Messages, MMS and the call log share the "sub_id" extra and one ID per slot.
        String subID;
        this.msgExtraField = "sub_id";
        this.mmsExtraField = "sub_id";
        this.callLogExtraField = "sub_id";
        this.msgNetwork1 = "0";
        this.mmsNetwork1 = "0";
        this.callNetwork1 = "0";
        this.msgNetwork2 = "1";
        this.mmsNetwork2 = "1";
        this.callNetwork2 = "1";
        try {
            // Example: if getSIMInfoBySlot(appContext, 0) returns an object whose mSimId is 3L,
            // all three slot-0 IDs become "3"; a null result keeps "0".
            Object simInfo = Reflect.invokeStaticMethodWithTypes("android.telephony.BaiduTelephonyUtils$SIMInfo", "getSIMInfoBySlot", new Object[]{DualSimUtils.appContext, Integer.valueOf(0)}, new Class[]{Context.class, Integer.TYPE});
            if (simInfo != null) {
                subID = String.valueOf((Long) Reflect.getFieldValue(simInfo, "mSimId"));
                this.msgNetwork1 = subID;
                this.mmsNetwork1 = subID;
                this.callNetwork1 = subID;
            }
        } catch (Exception e2) {
        }
        // Slot 1 is read whatever slot 0 gave. The catch takes any Throwable, so initDefaults
        // itself never throws.
        try {
            Object simInfo2 = Reflect.invokeStaticMethodWithTypes("android.telephony.BaiduTelephonyUtils$SIMInfo", "getSIMInfoBySlot", new Object[]{DualSimUtils.appContext, Integer.valueOf(1)}, new Class[]{Context.class, Integer.TYPE});
            if (simInfo2 != null) {
                subID = String.valueOf((Long) Reflect.getFieldValue(simInfo2, "mSimId"));
                this.msgNetwork2 = subID;
                this.mmsNetwork2 = subID;
                this.callNetwork2 = subID;
            }
        } catch (Throwable t) {
        }
    }

    @Override
    public final boolean isSimReady(int simSlotPos) {
        boolean ready = false;
        try {
            // State 5 is TelephonyManager.SIM_STATE_READY. Any exception, such as a null manager,
            // is printed and reported as not ready.
            ready = ((Integer) Reflect.invokeMethod(getTelephonyManager(simSlotPos), "getSimState", new Object[]{Integer.valueOf(simSlotPos)})).intValue() == 5;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ready;
    }
}
