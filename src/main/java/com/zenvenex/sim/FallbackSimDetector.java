/*
 * Implements the dual-SIM operations of AbsDualSim for a device that exposes its second SIM
 * through separate "phone2" and "isms2" services next to the default "phone" and "isms". Slot 0
 * goes through the default telephony manager and the DualSimUtils helpers. Slot 1 reaches the
 * second service either by reflection on its getter methods or through a binder stub. Readiness
 * per slot from isSimReady feeds getAvailableSimPosList, and getTelephonyStub asks for the
 * available SIM count before handing out the second stub. Lookups swallow failures and return an
 * empty string, false or null instead of throwing.
 */
package com.zenvenex.sim;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.android.internal.telephony.ISms;
import com.android.internal.telephony.ITelephony;
import com.zenvenex.commons.DualSimUtils;
import com.zenvenex.commons.ServiceManagerProxy;

import java.lang.reflect.Method;
import java.util.ArrayList;

public final class FallbackSimDetector extends AbsDualSim {

    private final String serviceName = "phone";
    private Object[] telephonyManagers = null;
    /**
     * MMS feature keys for the CDMA and GSM networks; the constructor swaps in other keys for a
     * few models.
     */
    private String mmsKeyCdma = "enableMMS-CDMA";
    private String mmsKeyGsm = "enableMMS-GSM";

    public FallbackSimDetector() {
        String model = DualSimUtils.getModel().toLowerCase();
        // The double negation means the alternate keys are used when the lowercased model contains
        // any of the three substrings, e.g. "XT882" lowercases to "xt882", matches, and mmsKeyGsm
        // becomes "enableMMS2".
        if (!(model.indexOf("xt928") < 0 && model.indexOf("xt882") < 0 && model.indexOf("xt800+") < 0)) {
            this.mmsKeyGsm = "enableMMS2";
            this.mmsKeyCdma = "enableMMS";
        }
    }

    /**
     * Lazily builds a two-element array with the "phone" service at index 0 and "phone2" at index
     * 1, then caches it. The array is assigned before the lookups, so if one throws, the partly
     * filled array is still kept and returned on later calls.
     */
    private Object[] getTelephonyManagers() {
        if (this.telephonyManagers == null) {
            try {
                this.telephonyManagers = new Object[2];
                this.telephonyManagers[0] = DualSimUtils.appContext.getSystemService("phone");
                this.telephonyManagers[1] = DualSimUtils.appContext.getSystemService("phone2");
            } catch (Throwable t) {
            }
        }
        return this.telephonyManagers;
    }

    @Override
    public final boolean directCall(Context context, String number, int simId) {
        Intent intent = new Intent("android.intent.action.CALL");
        intent.setData(Uri.fromParts("tel", number, null));
        // -1 means no slot preference, so no "phone" extra is added; slot 0 is tagged "CDMA", slot
        // 1 "GSM", and any other id "UNKNOWN".
        if (simId != -1) {
            String phoneType = simId == 0 ? "CDMA" : (simId == 1 ? "GSM" : "UNKNOWN");
            intent.putExtra("phone", phoneType);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        boolean success = false;
        try {
            // Any Throwable from startActivity is swallowed and reported as false.
            context.startActivity(intent);
            success = true;
        } catch (Throwable t) {
        }
        return success;
    }

    @Override
    public final ArrayList getAvailableSimPosList() {
        ArrayList<Integer> availableSimPosList = new ArrayList<Integer>();
        int simSlotPos = 0;
        while (simSlotPos < 2) {
            if (this.isSimReady(simSlotPos)) {
                availableSimPosList.add(simSlotPos);
            }
            ++simSlotPos;
        }
        return availableSimPosList;
    }

    @Override
    public final int getPriority() {
        return 56;
    }

    /**
     * When the default manager reports state 5, a simId of 0 or below returns
     * DualSimUtils.getSubscriberId2(). Otherwise only simId 1 is served, by reflectively calling
     * getSubscriberId on the "phone2" service. Every other case, a missing service or method, or a
     * reflection failure yields the empty string.
     */
    @Override
    public final String getImsi(int simId, Context context) {
        String subscriberId;
        subscriberId = "";
        if (DualSimUtils.getTelephonyManager().getSimState() == 5) {
            DualSimUtils.getTelephonyManager().getPhoneType();
            if (simId <= 0) {
                return DualSimUtils.getSubscriberId2();
            }
        }
        if (simId != 1) return subscriberId;
        Object phone2Service = context.getSystemService("phone2");
        if (phone2Service == null) return subscriberId;
        try {
            Method method = phone2Service.getClass().getDeclaredMethod("getSubscriberId", new Class[0]);
            if (method == null) return subscriberId;
            method.setAccessible(true);
            subscriberId = (String) method.invoke(phone2Service, new Object[0]);
            return subscriberId;
        } catch (Exception exception) {
        }
        return subscriberId;
    }

    /**
     * Slot 0, and any slot when no more than one SIM is available, gets the default telephony from
     * DualSimUtils. Otherwise slot 1 gets an ITelephony stub for the "phone2" binder, and any
     * other slot number, negatives included, gets null.
     */
    @Override
    public final Object getTelephonyStub(int simSlotPos) {
        ITelephony telephony = null;
        if (simSlotPos != 0 && this.getAvailableSimCount() > 1) {
            if (simSlotPos == 1) {
                try {
                    telephony = ITelephony.Stub.asInterface(ServiceManagerProxy.getService("phone2"));
                } catch (Exception e) {
                }
            }
            return telephony;
        }
        return DualSimUtils.getTelephony();
    }

    /**
     * Clamps the slot into the two-element array. Negative slots, and every slot when the default
     * manager reports state 5 with phone type 1, map to index 0; slots above 1 map to 1. E.g. slot
     * 3 on a device whose default SIM is not in state 5 returns the "phone2" entry.
     */
    @Override
    protected final Object getTelephonyManager(int simSlotPos) {
        if (simSlotPos < 0 || DualSimUtils.getTelephonyManager().getSimState() == 5 && DualSimUtils.getTelephonyManager().getPhoneType() == 1) {
            simSlotPos = 0;
        } else {
            if (simSlotPos > 1) {
                simSlotPos = 1;
            }
        }
        return this.getTelephonyManagers()[simSlotPos];
    }

    /**
     * Slot 0 defers to the inherited implementation. Other slots call getSimOperator reflectively
     * on the object chosen by getTelephonyManager, so through its clamping even slot 1 can end up
     * querying the index-0 service. Failures return the empty string.
     */
    @Override
    public final String getSimOperator(int simSlotPos) {
        String simOperator = "";
        try {
            Object manager = this.getTelephonyManager(simSlotPos);
            if (simSlotPos == 0) {
                simOperator = super.getSimOperator(simSlotPos);
                return simOperator;
            }
            if (manager != null) {
                Method method = manager.getClass().getDeclaredMethod("getSimOperator", new Class[0]);
                if (method != null) {
                    method.setAccessible(true);
                    simOperator = (String) method.invoke(manager, new Object[0]);
                    return simOperator;
                }
            }
            return simOperator;
        } catch (Exception exception) {
        }
        return simOperator;
    }

    @Override
    public final Object getSmsManagerStub(int simSlotPos) {
        ISms smsManager;
        // Only slot 0 uses "isms"; every other value, negatives included, selects "isms2".
        String smsServiceName = simSlotPos == 0 ? "isms" : "isms2";
        try {
            Class<?> clazz = Class.forName("android.os.ServiceManager");
            Method method = clazz.getMethod("getService", String.class);
            if (method != null) {
                IBinder iBinder = (IBinder) method.invoke(null, new Object[]{smsServiceName});
                smsManager = ISms.Stub.asInterface(iBinder);
            } else {
                smsManager = null;
            }
        } catch (Throwable t) {
            smsManager = null;
        }
        return smsManager;
    }

    /**
     * The channels use opposite values: callNetwork1 is "1" and callNetwork2 "2" in the "network"
     * column, while messages and MMS use "2" for the first network and "1" for the second under
     * "mode".
     */
    @Override
    protected final void initDefaults() {
        this.callLogExtraField = "network";
        this.msgExtraField = "mode";
        this.callNetwork2 = "2";
        this.callNetwork1 = "1";
        this.msgNetwork2 = "1";
        this.mmsNetwork2 = "1";
        this.msgNetwork1 = "2";
        this.mmsNetwork1 = "2";
        // Must follow the msgExtraField assignment so that MMS shares the "mode" field.
        this.mmsExtraField = this.msgExtraField;
    }

    /**
     * Nothing is ready unless the default manager reports state 5. In that case slots 0 and below
     * are ready, and slot 1 is ready only if the "phone2" service's getSimState, called
     * reflectively, also returns 5. Slots above 1 and reflection failures give false.
     */
    @Override
    public final boolean isSimReady(int simSlotPos) {
        boolean ready = false;
        if (DualSimUtils.getTelephonyManager().getSimState() == 5) {
            if (simSlotPos <= 0) {
                return true;
            }
            if (simSlotPos == 1) {
                Object phone2Service = DualSimUtils.appContext.getSystemService("phone2");
                if (phone2Service == null) {
                    return false;
                }
                try {
                    Method method = phone2Service.getClass().getDeclaredMethod("getSimState", new Class[0]);
                    if (method == null) {
                        return false;
                    }
                    method.setAccessible(true);
                    if ((Integer) method.invoke(phone2Service, new Object[0]) == 5) {
                        ready = true;
                    }
                } catch (Exception exception) {
                }
            }
        }
        return ready;
    }
}
