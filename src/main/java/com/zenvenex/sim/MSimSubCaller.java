/*
 * Dual-SIM handler that drives both slots through a cached, reflected multi-SIM telephony manager
 * and SMS manager and the "phone_msim" binder of com.android.internal.telephony.ITelephonyMSim.
 * create keeps the base class's handler only while the manager supports getSubscriberId(int).
 * directCall passes the slot in the "subscription" extra of a CALL intent. The call log is keyed
 * by "mode_id" with IDs "1"/"2", while messages and MMS use "sub_id" with "0"/"1".
 */
package com.zenvenex.sim;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zenvenex.commons.DualSimUtils;
import com.zenvenex.commons.Reflect;
import com.zenvenex.commons.ServiceManagerProxy;

public final class MSimSubCaller extends AbsDualSim {
    private com.android.internal.telephony.ITelephonyMSim telephonyExtend;
    private Object msimTelephonyManager;
    private Object msimSmsManager;

    @Override
    protected final Object getTelephonyStub(int simPos) {
        // The slot is not used; one binder covers both SIMs.
        return loadMsimTelephony();
    }

    public MSimSubCaller() {
        this.telephonyExtend = null;
        this.msimTelephonyManager = null;
        this.msimSmsManager = null;
    }

    @Override
    public final SimCallHandler create(Context context, boolean detectOnly) {
        SimCallHandler caller = super.create(context, detectOnly);
        if (caller != null) {
            int simSlotPos = 0;
            // the multi-SIM manager must offer getSubscriberId(int)
            try {
                if (false) throw (NoSuchMethodException) null;
                // Only NoSuchMethodException makes create return null; other Throwables from this
                // probe are ignored and the handler is kept.
                Reflect.invokeMethod(getTelephonyManager(simSlotPos), "getSubscriberId", new Object[]{Integer.valueOf(simSlotPos)});
            } catch (NoSuchMethodException e) {
                return null;
            } catch (Throwable t) {
            }
        }
        return caller;
    }

    @Override
    public final boolean directCall(Context context, String number, int simSlotPos) {
        boolean success = true;
        // The slot index goes into the intent unchanged, not mapped through callNetwork1/2.
        Intent intent = new Intent("android.intent.action.CALL", Uri.fromParts("tel", number, null));
        intent.putExtra("subscription", simSlotPos);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // A launch failure such as a SecurityException is turned into a false result.
            context.startActivity(intent);
        } catch (Throwable t) {
            success = false;
        }
        return success;
    }

    @Override
    public final int getPriority() {
        // Fixed rank reported by this handler.
        return 49;
    }

    @Override
    public final String getImsi(int simSlotPos, Context context) {
        Object telMgr = getTelephonyManager(simSlotPos);
        try {
            // Returns null instead of throwing when the manager is null or the reflected method
            // fails.
            return (String) Reflect.invokeMethod(telMgr, "getSubscriberId", new Object[]{Integer.valueOf(simSlotPos)});
        } catch (Throwable t) {
            return null;
        }
    }

    private com.android.internal.telephony.ITelephonyMSim loadMsimTelephony() {
        // Lazy lookup; if it throws, the field remains null and the next call tries again.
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
    protected final Object getTelephonyManager(int simPos) {
        // getDefault is called until it yields a non-null manager, which is then reused.
        if (this.msimTelephonyManager == null) {
            try {
                this.msimTelephonyManager = Reflect.invokeStaticMethodWithTypes("android.telephony.MSimTelephonyManager", "getDefault", null, null);
            } catch (Throwable t) {
            }
        }
        return this.msimTelephonyManager;
    }

    @Override
    protected final Object getSmsManagerStub(int simPos) {
        // Cached in the same way as the telephony manager.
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
        // Unlike its siblings, this handler keys the call log by "mode_id", with one-based IDs,
        // while messages keep "sub_id" with zero-based IDs.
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
            // Compares against 5, SIM_STATE_READY; a null manager or any other exception is
            // printed and reported as not ready.
            ready = ((Integer) Reflect.invokeMethod(getTelephonyManager(simSlotPos), "getSimState", new Object[]{Integer.valueOf(simSlotPos)})).intValue() == 5;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ready;
    }
}
