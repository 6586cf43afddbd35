/*
 * Dual-SIM handler that reaches both slots through one reflected multi-SIM telephony manager, one
 * SMS manager and the "phone_msim" binder of com.android.internal.telephony.ITelephonyMSim. All
 * three are cached after the first successful lookup. Detection passes only when the base class
 * accepts the device and the manager offers getSubscriberId(int). The slot is passed as a method
 * argument or as the CALL intent's "subscription" extra. Message, MMS and call-log routing all use
 * the "sub_id" extra.
 */
package com.zenvenex.sim;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zenvenex.commons.DualSimUtils;
import com.zenvenex.commons.Reflect;
import com.zenvenex.commons.ServiceManagerProxy;

public final class MSimCaller extends AbsDualSim {
    private com.android.internal.telephony.ITelephonyMSim telephonyExtend;
    private Object msimTelephonyManager;
    private Object msimSmsManager;

    @Override
    protected final Object getTelephonyStub(int simSlotPos) {
        // Both slots share the one binder, since the slot is not used.
        return loadMsimTelephony();
    }

    public MSimCaller() {
        this.telephonyExtend = null;
        this.msimTelephonyManager = null;
        this.msimSmsManager = null;
    }

    @Override
    public final SimCallHandler create(Context context, boolean detectOnly) {
        SimCallHandler telMan = super.create(context, detectOnly);
        if (telMan != null) {
            // the multi-SIM manager must offer getSubscriberId(int)
            Object telMgr = getTelephonyManager(0);
            try {
                if (false) throw (NoSuchMethodException) null;
                // A NoSuchMethodException means the overload is absent and the device is rejected
                // with null; any other Throwable leaves the handler in place.
                Reflect.invokeMethod(telMgr, "getSubscriberId", new Object[]{Integer.valueOf(0)});
            } catch (NoSuchMethodException e) {
                return null;
            } catch (Throwable e2) {
            }
        }
        return telMan;
    }

    @Override
    public final boolean directCall(Context context, String number, int simSlotPos) {
        boolean ret = true;
        // Builds a tel: URI from the number and tags the intent with the unmodified slot index.
        Intent intent = new Intent("android.intent.action.CALL", Uri.fromParts("tel", number, null));
        intent.putExtra("subscription", simSlotPos);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // Returns false if the activity cannot be started, for instance when the CALL
            // permission is missing.
            context.startActivity(intent);
        } catch (Throwable t) {
            ret = false;
        }
        return ret;
    }

    @Override
    public final int getPriority() {
        // Fixed rank reported by this handler.
        return 48;
    }

    @Override
    public final String getImsi(int simSlotPos, Context context) {
        Object telMgr = getTelephonyManager(simSlotPos);
        try {
            // A null manager or a failed reflected call yields null instead of an IMSI.
            return (String) Reflect.invokeMethod(telMgr, "getSubscriberId", new Object[]{Integer.valueOf(simSlotPos)});
        } catch (Throwable t) {
            return null;
        }
    }

    private com.android.internal.telephony.ITelephonyMSim loadMsimTelephony() {
        // The binder is looked up once; after a failure the field stays null and the next call
        // repeats the lookup.
        if (this.telephonyExtend == null) {
            try {
                this.telephonyExtend = com.android.internal.telephony.ITelephonyMSim.Stub.asInterface(ServiceManagerProxy.getService("phone_msim"));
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
        // Cached after the first non-null getDefault; errors are swallowed, and the method returns
        // null until a lookup succeeds.
        if (this.msimTelephonyManager == null) {
            try {
                this.msimTelephonyManager = Reflect.invokeStaticMethodWithTypes("android.telephony.MSimTelephonyManager", "getDefault", null, null);
            } catch (Throwable t) {
            }
        }
        return this.msimTelephonyManager;
    }

    @Override
    protected final Object getSmsManagerStub(int simSlotPos) {
        // Same lazy caching as the telephony manager, with retries while the field stays null.
        if (this.msimSmsManager == null) {
            try {
                this.msimSmsManager = Reflect.invokeStaticMethodWithTypes("android.telephony.MSimSmsManager", "getDefault", null, null);
            } catch (Throwable t) {
            }
        }
        return this.msimSmsManager;
    }

    @Override
    protected final void initDefaults() {
        this.callLogExtraField = "sub_id";
        this.msgExtraField = "sub_id";
        this.mmsExtraField = "sub_id";
        // Calls use one-based IDs ("1", "2") and SMS and MMS use zero-based ones ("0", "1"), all
        // under "sub_id".
        this.callNetwork1 = "1";
        this.callNetwork2 = "2";
        this.msgNetwork1 = "0";
        this.mmsNetwork1 = "0";
        this.msgNetwork2 = "1";
        this.mmsNetwork2 = "1";
    }

    @Override
    public final boolean isSimReady(int simIndex) {
        boolean z = false;
        try {
            // Ready only when getSimState(slot) returns 5, SIM_STATE_READY; any exception is
            // printed and leaves the result false.
            if (((Integer) Reflect.invokeMethod(getTelephonyManager(simIndex), "getSimState", new Object[]{Integer.valueOf(simIndex)})).intValue() == 5) {
                z = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return z;
    }
}
