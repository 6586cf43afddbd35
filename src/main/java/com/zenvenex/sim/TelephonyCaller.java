/*
 * Dual-SIM handler that drives the standard "phone" and "isms" services and a TelephonyManager
 * obtained through a reflected static getDefault. It calls that manager's slot-indexed
 * getSubscriberId(int) and getSimState(int). create keeps the handler only if that overload
 * exists. The same service objects serve both slots; the slot is passed as a method argument or as
 * the "Subscription" extra of the CALL intent.
 */
package com.zenvenex.sim;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zenvenex.commons.Reflect;
import com.zenvenex.commons.ServiceManagerProxy;

public final class TelephonyCaller extends AbsDualSim {
    private Object telephonyManager;
    private Object smsManager;
    private com.android.internal.telephony.ITelephony telephonyExtend;

    @Override
    protected final Object getTelephonyStub(int simPos) {
        // The slot is ignored; both slots share the "phone" binder.
        return loadTelephony();
    }

    public TelephonyCaller() {
        this.smsManager = null;
        this.telephonyManager = null;
        this.telephonyExtend = null;
    }

    @Override
    public final SimCallHandler create(Context context, boolean detectOnly) {
        SimCallHandler path = super.create(context, detectOnly);
        if (path != null) {
            int simSlotPos = 0;
            // the telephony manager must offer getSubscriberId(int)
            Object telMgr = getTelephonyManager(simSlotPos);
            try {
                if (false) throw (NoSuchMethodException) null;
                // A NoSuchMethodException rejects the device with null; any other Throwable from
                // the probe keeps the handler.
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
        Intent intent = new Intent("android.intent.action.CALL", Uri.fromParts("tel", number, null));
        // The extra key here is "Subscription" with a capital S, carrying the raw slot index.
        intent.putExtra("Subscription", simSlotPos);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // Launch failures return false instead of propagating.
            context.startActivity(intent);
        } catch (Throwable t) {
            success = false;
        }
        return success;
    }

    @Override
    public final int getPriority() {
        return 51;
    }

    @Override
    public final String getImsi(int simSlotPos, Context context) {
        Object telMgr = getTelephonyManager(simSlotPos);
        try {
            // Returns null when the manager is null or the reflected call throws.
            return (String) Reflect.invokeMethod(telMgr, "getSubscriberId", new Object[]{Integer.valueOf(simSlotPos)});
        } catch (Throwable t) {
            return null;
        }
    }

    private com.android.internal.telephony.ITelephony loadTelephony() {
        // Only an Exception is caught, so the field stays null and the lookup is retried on the
        // next call.
        if (this.telephonyExtend == null) {
            try {
                this.telephonyExtend = com.android.internal.telephony.ITelephony.Stub.asInterface(ServiceManagerProxy.getService("phone"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return this.telephonyExtend;
    }

    @Override
    protected final Object getTelephonyManager(int simSlotPos) {
        // Fetched once and reused; failures are swallowed and leave the field null until a later
        // lookup succeeds.
        if (this.telephonyManager == null) {
            try {
                this.telephonyManager = Reflect.invokeStaticMethodWithTypes("android.telephony.TelephonyManager", "getDefault", null, null);
            } catch (Throwable t) {
            }
        }
        return this.telephonyManager;
    }

    @Override
    protected final Object getSmsManagerStub(int simSlotPos) {
        // The "isms" binder is looked up again on every call; if that throws, the previously
        // stored value is returned.
        Object object = this.smsManager;
        try {
            this.smsManager = com.android.internal.telephony.ISms.Stub.asInterface(ServiceManagerProxy.getService("isms"));
        } catch (Throwable t) {
        }
        return this.smsManager;
    }

    @Override
    protected final void initDefaults() {
        // The call log uses "mode_id" with one-based IDs, while messages and MMS use "sub_id" with
        // zero-based IDs.
        this.callLogExtraField = "mode_id";
        this.msgExtraField = "sub_id";
        this.mmsExtraField = "sub_id";
        this.callNetwork1 = "1";
        this.callNetwork2 = "2";
        this.msgNetwork1 = "0";
        this.mmsNetwork1 = "0";
        this.msgNetwork2 = "1";
        this.mmsNetwork2 = "1";
    }

    @Override
    public final boolean isSimReady(int simSlotPos) {
        boolean ready = false;
        try {
            // Ready means getSimState(slot) returned 5, SIM_STATE_READY; any exception is printed
            // and counts as not ready.
            ready = ((Integer) Reflect.invokeMethod(getTelephonyManager(simSlotPos), "getSimState", new Object[]{Integer.valueOf(simSlotPos)})).intValue() == 5;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ready;
    }
}
