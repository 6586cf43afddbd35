/*
 * Implements AbsDualSim for phones whose telephony manager offers per-slot methods such as
 * getCallStateGemini, getSimStateGemini and getSubscriberIdGemini, invoked through Reflect with
 * the slot as argument. A single manager object is resolved lazily and shared by all slots, and
 * create rejects the device when getCallStateGemini is missing. initDefaults sets the column
 * names, then initSimIds maps each slot's ICCID to a SIM id, and applyVendorOverrides patches
 * those values for some manufacturers. The observer registered in the constructor reruns those
 * last two steps on every change. Calls try an activity, then a broadcast to the phone app's
 * receiver, then a custom broadcast.
 */
package com.zenvenex.sim;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.IBinder;
import android.provider.CallLog;

import com.android.internal.telephony.ISms;
import com.android.internal.telephony.ITelephony;
import com.zenvenex.commons.CursorUtils;
import com.zenvenex.commons.DualSimUtils;
import com.zenvenex.commons.Reflect;
import com.zenvenex.commons.ServiceManagerProxy;

import java.lang.reflect.Method;

/** Detector for MediaTek Gemini dual-SIM devices (getCallStateGemini etc.). */
public final class GeminiSimDetector extends AbsDualSim {

    /**
     * Manager shared by all slots, set by getTelephonyManager on first use.
     */
    private Object telephonyManager = null;
    /**
     * Observer registered in the constructor; when it fires, it calls initSimIds and
     * applyVendorOverrides on this detector.
     */
    private ContentObserver simObserver = null;

    public GeminiSimDetector() {
        // Registration failures are swallowed, so the detector still works but its SIM ids are not
        // refreshed on change.
        try {
            this.simObserver = new GeminiSimObserver(this);
            DualSimUtils.registerSimObserver(this.simObserver);
        } catch (Throwable t) {
        }
    }

    /**
     * Reads the ICCID by calling getSimSerialNumberGemini(simPos) on the shared manager; any
     * Throwable yields null.
     */
    private String getSimIccId(int simPos) {
        String iccidString;
        try {
            iccidString = (String) Reflect.invokeMethod(this.getTelephonyManager(simPos), "getSimSerialNumberGemini", simPos);
        } catch (Throwable t) {
            iccidString = null;
        }
        return iccidString;
    }

    /**
     * Looks up the SIM id for the slot's ICCID and falls back to DualSimUtils.getDefaultSimId()
     * when the ICCID is null or the lookup returns a negative id. The result can still be negative
     * if the default is.
     */
    private int getSimId(int simPos) {
        int simId = -1;
        String iccidString = this.getSimIccId(simPos);
        if (iccidString != null) {
            simId = DualSimUtils.getSimIdByIccId(iccidString);
        }
        if (simId < 0) {
            simId = DualSimUtils.getDefaultSimId();
        }
        return simId;
    }

    /**
     * Gives the message, MMS and call fields of each slot the same value. A negative id falls back
     * to "0" for the first slot and "1" for the second, e.g. ids -1 and 7 give "0" and "7".
     */
    final void initSimIds() {
        int simIdZero = this.getSimId(0);
        int simIdOne = this.getSimId(1);
        String simIdZeroStr = String.valueOf(simIdZero);
        String simIdOneStr = String.valueOf(simIdOne);
        this.msgNetwork1 = this.mmsNetwork1 = this.callNetwork1 = simIdZero < 0 ? "0" : simIdZeroStr;
        this.msgNetwork2 = this.mmsNetwork2 = this.callNetwork2 = simIdOne < 0 ? "1" : simIdOneStr;
    }

    /**
     * Overwrites values set by initSimIds, so it must run after it. The blocks are independent
     * substring matches on the lowercased manufacturer and model, and a later matching block wins
     * over an earlier one. Null model or manufacturer skips all patches.
     */
    final void applyVendorOverrides() {
        String model = DualSimUtils.getModel();
        String manufacturer = DualSimUtils.getManufacturer();
        if (model == null || manufacturer == null) {
            return;
        }
        model = model.toLowerCase();
        manufacturer = manufacturer.toLowerCase();
        if (manufacturer.indexOf("huawei") >= 0) {
            // The call-log patch depends on hasColumn returning 0, while the model check below
            // applies whether or not it did.
            if (CursorUtils.hasColumn(DualSimUtils.appContext, CallLog.Calls.CONTENT_URI, "subscription") == 0) {
                this.callLogExtraField = "subscription";
                this.callNetwork1 = "0";
                this.callNetwork2 = "1";
            }
            if (model.indexOf("g750-t01") >= 0) {
                this.msgNetwork1 = "0";
                this.mmsNetwork1 = "0";
                this.callNetwork1 = "0";
                this.msgNetwork2 = "1";
                this.mmsNetwork2 = "1";
                this.callNetwork2 = "1";
            }
        }
        // This block replaces all three column names and all six values at once, overriding
        // anything set by initSimIds or the block above.
        if (manufacturer.indexOf("hisense") >= 0 && CursorUtils.hasColumn(DualSimUtils.appContext, CallLog.Calls.CONTENT_URI, "subtype") == 0) {
            this.callLogExtraField = "subtype";
            this.msgExtraField = "sub_id";
            this.mmsExtraField = "sub_id";
            this.msgNetwork1 = "0";
            this.mmsNetwork1 = "0";
            this.callNetwork1 = "0";
            this.msgNetwork2 = "1";
            this.mmsNetwork2 = "1";
            this.callNetwork2 = "1";
        }
        // Only message and MMS values change here; the call values keep whatever earlier steps
        // set.
        if (manufacturer.contains("lenovo") && model.contains("a360")) {
            this.msgNetwork1 = "7";
            this.mmsNetwork1 = "7";
            this.msgNetwork2 = "8";
            this.mmsNetwork2 = "8";
        }
        // Only the call values change here, e.g. a matching model keeps its message values from
        // initSimIds.
        if (manufacturer.contains("coolpad") && model.contains("8297")) {
            this.callNetwork1 = "0";
            this.callNetwork2 = "1";
        }
    }

    /**
     * Builds the handler through the inherited create, then probes getCallStateGemini on slot 0's
     * manager. A NoSuchMethodException discards the handler so the device is rejected, while any
     * other failure keeps it.
     */
    @Override
    public final SimCallHandler create(Context context, boolean ignored) {
        SimCallHandler simCallHandler = super.create(context, ignored);
        if (simCallHandler != null) {
            int simSlotPos = 0;
            Object manager = this.getTelephonyManager(simSlotPos);
            try {
                // invokeMethod does not declare NoSuchMethodException; this makes the catch below legal
                if (false) {
                    throw (NoSuchMethodException) null;
                }
                Reflect.invokeMethod(manager, "getCallStateGemini", simSlotPos);
            } catch (NoSuchMethodException noSuchMethodException) {
                simCallHandler = null;
            } catch (Throwable t) {
            }
        }
        return simCallHandler;
    }

    /**
     * Tries up to three routes and returns true at the first that does not throw. The routes are
     * an ACTION_CALL activity on Jelly Bean or above, then on ICS or above an explicit broadcast
     * to the phone app's OutgoingCallReceiver with the slot forced, then a broadcast with action
     * "out_going_call_to_phone_app". True means only that an intent was dispatched, not that a
     * call was placed.
     */
    @Override
    public final boolean directCall(Context context, String number, int simSlotPos) {
        Intent intent;
        if (DualSimUtils.isJellyBeanOrAbove()) {
            try {
                intent = new Intent("android.intent.action.CALL", Uri.fromParts("tel", number, null));
                intent.putExtra("simId", simSlotPos);
                intent.putExtra("com.android.phone.extra.slot", simSlotPos);
                // FLAG_ACTIVITY_NEW_TASK is needed when context is not
                // an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        // Reached only when the activity route is skipped or threw; its exception has already been
        // logged.
        if (DualSimUtils.isIcsOrAbove()) {
            try {
                intent = new Intent("com.android.phone.OutgoingCallReceiver");
                intent.putExtra("com.android.phone.extra.slot", simSlotPos);
                intent.putExtra("simId", simSlotPos);
                intent.putExtra("com.android.phone.force.slot", true);
                intent.setClassName("com.android.phone", "com.android.phone.OutgoingCallReceiver");
                intent.setData(Uri.fromParts("tel", number, null));
                context.sendBroadcast(intent);
                return true;
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        boolean success = false;
        try {
            intent = new Intent();
            intent.setAction("out_going_call_to_phone_app");
            intent.putExtra("number", number);
            intent.putExtra("simId", simSlotPos);
            intent.putExtra("com.android.phone.extra.slot", simSlotPos);
            intent.putExtra("launch_from_dialer", 1);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.sendBroadcast(intent);
            success = true;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return success;
    }

    @Override
    public final int getPriority() {
        return 36;
    }

    /**
     * Calls getSubscriberIdGemini(simPos) and, only if that throws, getSubscriberId(simPos) on the
     * same manager; returns null when both fail.
     */
    @Override
    public final String getImsi(int simPos, Context context) {
        String subscriberIdGemini = null;
        Object manager = this.getTelephonyManager(simPos);
        try {
            subscriberIdGemini = (String) Reflect.invokeMethod(manager, "getSubscriberIdGemini", simPos);
        } catch (Exception exception) {
            exception.printStackTrace();
            try {
                subscriberIdGemini = (String) Reflect.invokeMethod(manager, "getSubscriberId", simPos);
            } catch (Exception exception2) {
                exception2.printStackTrace();
            }
        }
        return subscriberIdGemini;
    }

    /**
     * The slot has no effect here: the binder name is fixed to "phone" and getTelephonyManager
     * ignores its argument. getITelephony() on the manager is asked only when the wrapped stub is
     * null.
     */
    @Override
    protected final Object getTelephonyStub(int instance) {
        Object telephony = null;
        try {
            IBinder iBinder = ServiceManagerProxy.getService("phone");
            telephony = ITelephony.Stub.asInterface(iBinder);
            if (telephony == null) {
                telephony = Reflect.invokeNoArg(this.getTelephonyManager(instance), "getITelephony");
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return telephony;
    }

    /**
     * Ignores the slot and returns one cached object. On first use it takes the "phone" system
     * service and keeps it only if getCallStateGemini(0) can be called on it. Otherwise it
     * switches to the static TelephonyManager.getDefault(), and to null if that also fails. A null
     * result leaves the field null, so the whole lookup runs again on the next call.
     */
    @Override
    protected final Object getTelephonyManager(int instance) {
        Object manager;
        if (this.telephonyManager != null) {
            manager = this.telephonyManager;
        } else {
            this.telephonyManager = DualSimUtils.appContext.getSystemService("phone");
            try {
                Reflect.invokeMethod(this.telephonyManager, "getCallStateGemini", 0);
            } catch (Throwable t) {
                try {
                    this.telephonyManager = Reflect.invokeStaticMethodWithTypes("android.telephony.TelephonyManager", "getDefault", null, null);
                } catch (Throwable t2) {
                    this.telephonyManager = null;
                }
            }
            manager = this.telephonyManager;
        }
        return manager;
    }

    /**
     * Calls getSimOperator with the slot as argument on the shared manager and falls back to the
     * inherited implementation when that throws.
     */
    @Override
    public final String getSimOperator(int instance) {
        String simOperator;
        Object manager = this.getTelephonyManager(instance);
        try {
            simOperator = (String) Reflect.invokeMethod(manager, "getSimOperator", instance);
        } catch (Exception exception) {
            simOperator = super.getSimOperator(instance);
        }
        return simOperator;
    }

    @Override
    public final Object getSmsManagerStub(int instance) {
        return GeminiSimDetector.getIccSmsManager(instance);
    }

    /**
     * Slots above 0 use "isms2", and slot 0 and negative slots use "isms". The stub wraps the
     * binder from ServiceManagerProxy.getService; any exception is logged and yields null.
     */
    private static ISms getIccSmsManager(int instance) {
        ISms iccSmsManager = null;
        String serviceName = instance > 0 ? "isms2" : "isms";
        try {
            Class<?> serviceManager = Class.forName("android.os.ServiceManager");
            Method method = serviceManager.getMethod("getService", String.class);
            Object[] invokeArgs = new Object[]{serviceName};
            method.invoke((Object) null, invokeArgs);
            iccSmsManager = ISms.Stub.asInterface(ServiceManagerProxy.getService(serviceName));
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return iccSmsManager;
    }

    /**
     * Sets the column names first, then the per-slot ids, then the vendor patches, which must come
     * last because they overwrite both.
     */
    @Override
    protected final void initDefaults() {
        this.callLogExtraField = "simid";
        this.msgExtraField = "sim_id";
        this.mmsExtraField = "sim_id";
        this.initSimIds();
        this.applyVendorOverrides();
    }

    /**
     * A slot is ready when the returned state is 5. getSimState(slot) is tried only if
     * getSimStateGemini(slot) throws, so a successful first call with any other state answers
     * false at once. False is also returned when both calls fail.
     */
    @Override
    public final boolean isSimReady(int simSlotPos) {
        int simState;
        Object manager = this.getTelephonyManager(simSlotPos);
        try {
            simState = (Integer) Reflect.invokeMethod(manager, "getSimStateGemini", simSlotPos);
            if (simState == 5) {
                return true;
            }
            return false;
        } catch (Exception exception) {
            // fall through to legacy method
            exception.printStackTrace();
        }
        try {
            simState = (Integer) Reflect.invokeMethod(manager, "getSimState", simSlotPos);
            if (simState == 5) {
                return true;
            }
            return false;
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }
}
