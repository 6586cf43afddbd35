/*
 * Uses the MSimTelephonyManager and MSimSmsManager singletons and an ITelephonyMSim binder, each
 * cached on first success and looked up again while null. Slot-specific calls pass simPos straight
 * through, and messages and MMS are keyed by sub_id. initDefaults chooses the call log column from
 * what the call log provider reports. create drops the superclass handler only when
 * getSubscriberId(int) is missing.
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

public final class SubscriptionSimProvider extends AbsDualSim {
    private Object smsManager = null;
    private Object msimTelephonyManager = null;
    /**
     * No initializer: the field stays null until obtainMsimPhone succeeds.
     */
    private com.android.internal.telephony.ITelephonyMSim msimPhone;

    @Override
    protected final Object getTelephonyStub(int simPos) {
        return obtainMsimPhone();
    }

    @Override
    public final SimCallHandler create(Context context, boolean flag) {
        SimCallHandler handler = super.create(context, flag);
        if (handler != null) {
            try {
                if (false) {
                    throw (NoSuchMethodException) null;
                }
                // Probes with subscription 0. Only a NoSuchMethodException drops the handler;
                // other failures print their trace and keep it.
                Reflect.invokeMethod(getTelephonyManager(0), "getSubscriberId", new Object[]{Integer.valueOf(0)});
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                handler = null;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return handler;
    }

    @Override
    public final boolean directCall(Context context, String number, int simPos) {
        Intent intent = new Intent("android.intent.action.CALL", Uri.fromParts("tel", number, null));
        // The slot index goes only under the lower-case subscription extra.
        intent.putExtra("subscription", simPos);
        // FLAG_ACTIVITY_NEW_TASK is needed when the context is not an
        // Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        boolean started;
        try {
            context.startActivity(intent);
            started = true;
        } catch (Throwable e) {
            e.printStackTrace();
            started = false;
        }
        return started;
    }

    @Override
    public final int getPriority() {
        // 21 is the highest value among these providers.
        return 21;
    }

    @Override
    public final String getImsi(int simPos, Context context) {
        Object manager = getTelephonyManager(simPos);
        String imsi;
        try {
            // Calls getSubscriberId(simPos) on the shared manager. A failure prints its trace and
            // returns null.
            imsi = (String) Reflect.invokeMethod(manager, "getSubscriberId", new Object[]{Integer.valueOf(simPos)});
        } catch (Throwable e) {
            e.printStackTrace();
            imsi = null;
        }
        return imsi;
    }

    private com.android.internal.telephony.ITelephonyMSim obtainMsimPhone() {
        try {
            // The lookup runs only while the field is null. On a throw, null is returned and the
            // field stays null, so the next call tries again.
            if (this.msimPhone == null) {
                this.msimPhone = com.android.internal.telephony.ITelephonyMSim.Stub.asInterface(ServiceManagerProxy.getService("phone_msim"));
            }
            return this.msimPhone;
        } catch (Throwable e) {
            Object[] logArgs = new Object[4];
            logArgs[0] = this.tag;
            logArgs[1] = "getITelephonyMSim path=";
            logArgs[2] = DualSimUtils.getMsimInterfaceDescriptor();
            logArgs[3] = e;
        }
        return null;
    }

    @Override
    protected final Object getTelephonyManager(int simPos) {
        try {
            // Cached after the first non-null result. A failure prints its trace and returns the
            // current value, which may be null.
            if (this.msimTelephonyManager == null) {
                this.msimTelephonyManager = Reflect.invokeStaticMethodWithTypes("android.telephony.MSimTelephonyManager", "getDefault", (Object[]) null, (Class[]) null);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return this.msimTelephonyManager;
    }

    @Override
    public final String getSimOperator(int simPos) {
        Object manager = getTelephonyManager(simPos);
        String operator;
        try {
            // Passes the slot index. Any exception falls back to the superclass lookup, with no
            // getSimOperatorExt attempt as in HtcSimProvider.
            operator = (String) Reflect.invokeMethod(manager, "getSimOperator", new Object[]{Integer.valueOf(simPos)});
        } catch (Exception e) {
            operator = super.getSimOperator(simPos);
        }
        return operator;
    }

    @Override
    protected final Object getSmsManagerStub(int simPos) {
        try {
            if (this.smsManager == null) {
                // One MSimSmsManager instance serves every slot.
                this.smsManager = Reflect.invokeStaticMethodWithTypes("android.telephony.MSimSmsManager", "getDefault", (Object[]) null, (Class[]) null);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return this.smsManager;
    }

    @Override
    protected final void initDefaults() {
        // Calls, messages and MMS all use slot values "0" and "1".
        this.callLogExtraField = "subscription";
        this.msgExtraField = "sub_id";
        this.mmsExtraField = "sub_id";
        this.msgNetwork1 = "0";
        this.mmsNetwork1 = "0";
        this.callNetwork1 = "0";
        this.msgNetwork2 = "1";
        this.mmsNetwork2 = "1";
        this.callNetwork2 = "1";
        // The call log key switches from subscription to sub_id when hasColumn returns non-zero
        // for the call log's subscription column.
        if (CursorUtils.hasColumn(DualSimUtils.appContext, CallLog.Calls.CONTENT_URI, "subscription") != 0) {
            this.callLogExtraField = "sub_id";
        }
    }

    @Override
    public final boolean isSimReady(int simPos) {
        boolean ready;
        try {
            // Ready only when getSimState(simPos) returns 5. Any exception prints its trace and
            // reads as not ready.
            ready = ((Integer) Reflect.invokeMethod(getTelephonyManager(simPos), "getSimState", new Object[]{Integer.valueOf(simPos)})).intValue() == 5;
        } catch (Exception e) {
            e.printStackTrace();
            ready = false;
        }
        return ready;
    }
}
