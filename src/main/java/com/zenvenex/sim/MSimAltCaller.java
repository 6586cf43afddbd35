/*
 * Dual-SIM handler built on the reflected multi-SIM telephony and SMS managers and the
 * "phone_msim" binder from the msim subpackage. Each is cached after its first successful lookup.
 * create accepts the device only when the base detection succeeds and the manager answers
 * getSubscriberId(int). Calls use a CALL intent with the raw slot in the "subscription" extra. All
 * traffic uses the "sub_id" extra, with call-log IDs "1"/"2" and message and MMS IDs "0"/"1".
 */
package com.zenvenex.sim;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zenvenex.commons.DualSimUtils;
import com.zenvenex.commons.Reflect;
import com.zenvenex.commons.ServiceManagerProxy;

public final class MSimAltCaller extends AbsDualSim {
    private com.android.internal.telephony.msim.ITelephonyMSim telephonyExtend;
    private Object msimTelephonyManager;
    private Object msimSmsManager;

    @Override
    protected final Object getTelephonyStub(int simPos) {
        // The slot argument is ignored; one binder serves both slots.
        return loadMsimTelephony();
    }

    public MSimAltCaller() {
        this.telephonyExtend = null;
        this.msimTelephonyManager = null;
        this.msimSmsManager = null;
    }

    @Override
    public final SimCallHandler create(Context context, boolean detectOnly) {
        SimCallHandler caller = super.create(context, detectOnly);
        if (caller != null) {
            int simPos = 0;
            // the multi-SIM manager must offer getSubscriberId(int)
            try {
                if (false) throw (NoSuchMethodException) null;
                // Only NoSuchMethodException rejects the device by returning null; any other
                // failure of the probe is ignored and the handler kept.
                Reflect.invokeMethod(getTelephonyManager(simPos), "getSubscriberId", new Object[]{Integer.valueOf(simPos)});
            } catch (NoSuchMethodException e) {
                return null;
            } catch (Throwable t) {
            }
        }
        return caller;
    }

    @Override
    public final boolean directCall(Context context, String number, int simPos) {
        boolean success = true;
        // The number is wrapped as a tel: URI, with the slot index passed unchanged in the
        // "subscription" extra.
        Intent intent = new Intent("android.intent.action.CALL", Uri.fromParts("tel", number, null));
        intent.putExtra("subscription", simPos);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // A failed launch, for example from a missing permission, returns false rather than
            // throwing.
            context.startActivity(intent);
        } catch (Throwable t) {
            success = false;
        }
        return success;
    }

    @Override
    public final int getPriority() {
        return 50;
    }

    @Override
    public final String getImsi(int simPos, Context context) {
        Object telMgr = getTelephonyManager(simPos);
        try {
            // Returns the slot's IMSI, or null when the manager is missing or the reflected call
            // throws.
            return (String) Reflect.invokeMethod(telMgr, "getSubscriberId", new Object[]{Integer.valueOf(simPos)});
        } catch (Throwable t) {
            return null;
        }
    }

    private com.android.internal.telephony.msim.ITelephonyMSim loadMsimTelephony() {
        // A failed lookup leaves the field null, so the next call tries the service again.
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
    protected final Object getTelephonyManager(int simPos) {
        // The manager is fetched once; a thrown error or a null getDefault leaves the field null,
        // and later calls try again.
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
        // Cached like the telephony manager, with retries while the field stays null.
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
        // Call-log IDs are one-based while message and MMS IDs are zero-based: slot 0 is "1" in
        // the call log but "0" for SMS and MMS.
        this.callNetwork1 = "1";
        this.callNetwork2 = "2";
        this.msgNetwork1 = "0";
        this.mmsNetwork1 = "0";
        this.msgNetwork2 = "1";
        this.mmsNetwork2 = "1";
    }

    @Override
    public final boolean isSimReady(int simPos) {
        boolean ready = false;
        try {
            // A state of 5 (SIM_STATE_READY) means ready; exceptions such as a null manager are
            // printed and count as not ready.
            ready = ((Integer) Reflect.invokeMethod(getTelephonyManager(simPos), "getSimState", new Object[]{Integer.valueOf(simPos)})).intValue() == 5;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ready;
    }
}
