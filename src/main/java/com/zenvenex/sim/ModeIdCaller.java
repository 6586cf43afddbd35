/*
 * Dual-SIM handler for devices that expose the second SIM through extra services and through
 * overloads that take the value 2. Slot 0 uses the default telephony and "isms", while slot 1 uses
 * getITelephonyExtend(2), getSubscriberId(2) and "isms2". Calls carry a
 * "com.android.phone.DialingModeNo" extra derived from callNetwork1/2. The available-slot list is
 * built from the slots that return an IMSI. initDefaults sets one-based IDs "1"/"2", under
 * "mode_id" for the call log and "mode" for messages and MMS.
 */
package com.zenvenex.sim;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ISms;
import com.zenvenex.commons.DualSimUtils;
import com.zenvenex.commons.Reflect;
import com.zenvenex.commons.ServiceManagerProxy;

import java.util.ArrayList;

public final class ModeIdCaller extends AbsDualSim {
    private final String smsReceivedAction;

    @Override
    public final Object getTelephonyStub(int simSlotPos) {
        return loadTelephonyExtend(simSlotPos);
    }

    @Override
    public final Object getSmsManagerStub(int simSlotPos) {
        return loadSmsManager(simSlotPos);
    }

    public ModeIdCaller() {
        this.smsReceivedAction = "android.provider.Telephony.SMS_RECEIVED2";
    }

    @Override
    public final boolean directCall(Context context, String number, int simSlotPos) {
        String extraDialPos = null;
        Intent intent = new Intent("android.intent.action.CALL");
        intent.setData(Uri.fromParts("tel", number, null));
        // -1 means no slot is chosen, so no dialing-mode extra is added.
        if (simSlotPos != -1) {
            // the slot-to-mode mapping is swapped above SDK level 8
            if (DualSimUtils.getSdkVersion() <= 8) {
                // With the defaults, slot 0 dials mode 1 on SDK 8 and below but mode 2 above it,
                // and slot 1 the reverse.
                if (simSlotPos == 0) {
                    extraDialPos = this.callNetwork1;
                } else if (simSlotPos == 1) {
                    extraDialPos = this.callNetwork2;
                }
            } else if (simSlotPos == 0) {
                extraDialPos = this.callNetwork2;
            } else if (simSlotPos == 1) {
                extraDialPos = this.callNetwork1;
            }
            // Integer.valueOf parses the ID string; a slot other than -1, 0 or 1 leaves it null,
            // and parsing null throws NumberFormatException before the try below.
            intent.putExtra("com.android.phone.DialingModeNo", Integer.valueOf(extraDialPos));
        }
        // FLAG_ACTIVITY_NEW_TASK is needed because the context need not be an
        // Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // A launch failure is printed and reported as false.
            context.startActivity(intent);
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public final ArrayList getAvailableSimPosList() {
        ArrayList simPosList = new ArrayList();
        // Only slots 0 and 1 are probed; example: if getImsi(1) returns null, the list is [0].
        for (int i = 0; i < 2; i++) {
            if (getImsi(i, DualSimUtils.appContext) != null) {
                simPosList.add(Integer.valueOf(i));
            }
        }
        return simPosList;
    }

    @Override
    public final int getPriority() {
        return 45;
    }

    @Override
    public final String getImsi(int simSlotPos, Context context) {
        String subscriberId_ = null;
        // -1 and 0 both resolve through DualSimUtils.getSubscriberId2. Slot 1 calls
        // getSubscriberId(Integer 2) on the platform TelephonyManager by reflection, and any other
        // slot returns null.
        if (simSlotPos == -1 || simSlotPos == 0) {
            subscriberId_ = DualSimUtils.getSubscriberId2();
        } else if (simSlotPos == 1) {
            TelephonyManager telMgr = (TelephonyManager) context.getSystemService("phone");
            try {
                subscriberId_ = (String) Reflect.invokeMethodWithTypes(telMgr, "getSubscriberId", new Class[]{Integer.class}, new Object[]{Integer.valueOf(2)});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return subscriberId_;
    }

    private static com.android.internal.telephony.ITelephony loadTelephonyExtend(int simSlotPos) {
        com.android.internal.telephony.ITelephony telephonyExtend = null;
        // Slot 0 takes the default telephony binder, slot 1 the extended one reached with argument
        // 2, and any other slot gets null.
        if (simSlotPos == 0) {
            telephonyExtend = DualSimUtils.getTelephony();
        } else if (simSlotPos == 1) {
            TelephonyManager telMgr = (TelephonyManager) DualSimUtils.appContext.getSystemService("phone");
            try {
                telephonyExtend = (com.android.internal.telephony.ITelephony) Reflect.invokeMethodWithTypes(telMgr, "getITelephonyExtend", new Class[]{Integer.class}, new Object[]{Integer.valueOf(2)});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return telephonyExtend;
    }

    private static ISms loadSmsManager(int simSlotPos) {
        // Any slot other than 0, including -1, maps to the second SMS service "isms2".
        String serviceName = simSlotPos == 0 ? "isms" : "isms2";
        ISms smsManager = null;
        try {
            smsManager = com.android.internal.telephony.ISms.Stub.asInterface(ServiceManagerProxy.getService(serviceName));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return smsManager;
    }

    @Override
    public final void initDefaults() {
        this.callLogExtraField = "mode_id";
        this.msgExtraField = "mode";
        this.callNetwork2 = "2";
        this.callNetwork1 = "1";
        this.msgNetwork1 = "1";
        this.msgNetwork2 = "2";
        // MMS reuses the message extra name "mode".
        this.mmsExtraField = this.msgExtraField;
    }

    @Override
    public final boolean isSimReady(int simSlotPos) {
        Context context = DualSimUtils.appContext;
        // Slot 0 is ready when the platform getSimState() returns 5 (SIM_STATE_READY). Any other
        // slot counts as ready when getImsi returns a non-null IMSI.
        if (simSlotPos == 0) {
            if (5 != ((TelephonyManager) context.getSystemService("phone")).getSimState()) {
                return false;
            }
        } else if (getImsi(simSlotPos, context) == null) {
            return false;
        }
        return true;
    }
}
