/*
 * Implements AbsDualSim on a TelephonyManagerEx object from the static getDefault() of a vendor
 * class, calling its methods by reflection with the slot number as argument. create accepts the
 * device only if that object and its getITelephonyEx() result exist and the inherited canRevertSms
 * and canRevertCallLog checks pass. initDefaults sets the column names, then initSimIds maps each
 * slot's ICCID to a SIM id, and applyVendorOverrides patches those values for certain
 * manufacturers and models. A registered SimSlotObserver repeats the last two steps on every
 * change. SMS stubs come from the "isms" and "isms2" binders.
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

public final class SimDetector extends AbsDualSim {

    /**
     * Manager shared by all slots; stays null while the lookup fails, so each call retries it.
     */
    private Object telephonyManagerEx = null;
    /**
     * Observer registered in the constructor; it calls initSimIds and applyVendorOverrides on this
     * detector when it fires.
     */
    private ContentObserver simObserver = null;

    public SimDetector() {
        try {
            this.simObserver = new SimSlotObserver(this);
            DualSimUtils.registerSimObserver(this.simObserver);
        } catch (Throwable t) {
        }
    }

    /**
     * Always asks slot 0's manager; any failure gives null, which makes create reject the device.
     */
    private Object getTelephonyEx() {
        Object telephonyEx;
        try {
            telephonyEx = Reflect.invokeNoArg(this.getTelephonyManager(0), "getITelephonyEx");
        } catch (Throwable t) {
            telephonyEx = null;
        }
        return telephonyEx;
    }

    /**
     * Calls getSimSerialNumber(slot) on the shared manager; any Throwable yields null.
     */
    private String getSimSerialNumber(int simSlotPos) {
        String iccidString;
        try {
            iccidString = (String) Reflect.invokeMethod(this.getTelephonyManager(simSlotPos), "getSimSerialNumber", simSlotPos);
        } catch (Throwable t) {
            iccidString = null;
        }
        return iccidString;
    }

    /**
     * Falls back to DualSimUtils.getDefaultSimId() when the ICCID is null or maps to a negative
     * id, so the result is negative only if that default is.
     */
    private int getSimId(int simSlotPos) {
        int simId = -1;
        String iccidString = this.getSimSerialNumber(simSlotPos);
        if (iccidString != null) {
            simId = DualSimUtils.getSimIdByIccId(iccidString);
        }
        if (simId < 0) {
            simId = DualSimUtils.getDefaultSimId();
        }
        return simId;
    }

    /**
     * Slot 0 is resolved and assigned before slot 1 is looked up. Negative ids fall back to "0"
     * and "1", e.g. ids 3 and -1 give "3" and "1".
     */
    final void initSimIds() {
        int simIdSlot0 = this.getSimId(0);
        String simId0 = String.valueOf(simIdSlot0);
        this.msgNetwork1 = this.mmsNetwork1 = this.callNetwork1 = simIdSlot0 < 0 ? "0" : simId0;
        int simIdSlot1 = this.getSimId(1);
        String simId1 = String.valueOf(simIdSlot1);
        this.msgNetwork2 = this.mmsNetwork2 = this.callNetwork2 = simIdSlot1 < 0 ? "1" : simId1;
    }

    /**
     * Each block checks lowercased substrings and overwrites values from initSimIds, so this must
     * run after it; a later matching block wins over an earlier one. Null model or manufacturer
     * skips every patch.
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
            // Only this call-log patch depends on hasColumn returning 0; the model check below
            // applies either way.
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
        // Replaces all three column names and all six values at once.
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
        // Only message and MMS values change; call values keep earlier settings.
        if (manufacturer.indexOf("lenovo") >= 0 && model.indexOf("a360") >= 0) {
            this.msgNetwork1 = "7";
            this.mmsNetwork1 = "7";
            this.msgNetwork2 = "8";
            this.mmsNetwork2 = "8";
        }
        if (manufacturer.indexOf("coolpad") >= 0 && model.indexOf("8297") >= 0) {
            this.callNetwork1 = "0";
            this.callNetwork2 = "1";
        }
    }

    /**
     * Returns this detector only when the shared manager and getITelephonyEx() are non-null and
     * both revert checks pass. The conditions short-circuit, so a null manager skips the rest.
     * Otherwise null is returned.
     */
    @Override
    public final SimCallHandler create(Context context, boolean ignored) {
        int simSlotPos = 0;
        SimCallHandler simCallHandler = this;
        if (this.getTelephonyManager(simSlotPos) == null || this.getTelephonyEx() == null || !this.canRevertSms(context, ignored) || !this.canRevertCallLog(context)) {
            Object[] logArgs = new Object[]{this.tag, "detect result", null, "phone", this.getTelephonyStub(simSlotPos), "isms", SimDetector.getIccSmsManager(0), SimDetector.getIccSmsManager(1)};
            simCallHandler = null;
        }
        return simCallHandler;
    }

    /**
     * Same three routes as the Gemini detector: an activity on Jelly Bean or above, an explicit
     * receiver broadcast on ICS or above, then the custom action. True means only that some intent
     * was dispatched without an exception.
     */
    @Override
    public final boolean directCall(Context context, String number, int simSlotPos) {
        Intent intent;
        if (DualSimUtils.isJellyBeanOrAbove()) {
            try {
                intent = new Intent("android.intent.action.CALL", Uri.fromParts("tel", number, null));
                intent.putExtra("simId", simSlotPos);
                intent.putExtra("com.android.phone.extra.slot", simSlotPos);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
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
        return 37;
    }

    /**
     * Only getSubscriberId(slot) is tried; any Throwable leaves null.
     */
    @Override
    public final String getImsi(int simSlotPos, Context context) {
        String subscriberId = null;
        Object manager = this.getTelephonyManager(simSlotPos);
        try {
            subscriberId = (String) Reflect.invokeMethod(manager, "getSubscriberId", simSlotPos);
        } catch (Throwable t) {
        }
        return subscriberId;
    }

    /**
     * The "phone" binder is fetched through ServiceManager by reflection whatever the slot;
     * getITelephony() is asked from the manager only when the wrapped stub is null. Exceptions are
     * logged and give null.
     */
    @Override
    protected final Object getTelephonyStub(int instance) {
        Object telephony = null;
        try {
            IBinder iBinder = (IBinder) Class.forName("android.os.ServiceManager").getMethod("getService", String.class).invoke(null, "phone");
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
     * The slot is ignored and every slot shares one manager; because null is not cached as a
     * failure, a failed lookup runs again on the next call.
     */
    @Override
    protected final Object getTelephonyManager(int instance) {
        try {
            if (this.telephonyManagerEx == null) {
                this.telephonyManagerEx = Reflect.invokeStaticMethodWithTypes("com.mediatek.telephony.TelephonyManagerEx", "getDefault", null, null);
            }
        } catch (Throwable th) {
        }
        return this.telephonyManagerEx;
    }

    /**
     * Calls getSimOperator(instance) on the shared manager and falls back to the inherited
     * implementation when that throws.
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
        return SimDetector.getIccSmsManager(instance);
    }

    /**
     * Positive slots map to "isms2", and zero or negative slots to "isms"; lookup exceptions are
     * logged and give null.
     */
    private static ISms getIccSmsManager(int instance) {
        ISms iccSmsManager;
        String serviceName = instance > 0 ? "isms2" : "isms";
        try {
            IBinder binder = ServiceManagerProxy.getService(serviceName);
            iccSmsManager = ISms.Stub.asInterface(binder);
        } catch (Exception exception) {
            exception.printStackTrace();
            iccSmsManager = null;
        }
        return iccSmsManager;
    }

    /**
     * Column names first, then per-slot ids, then vendor patches, which must run last because they
     * overwrite both.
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
     * Only getSimState(slot) is tried. A returned state of 5 counts as ready; any other state or
     * exception gives false.
     */
    @Override
    public final boolean isSimReady(int simSlotPos) {
        boolean ready = false;
        Object manager = this.getTelephonyManager(simSlotPos);
        try {
            int simState = (Integer) Reflect.invokeMethod(manager, "getSimState", simSlotPos);
            if (simState == 5) {
                ready = true;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return ready;
    }
}
