/*
 * Handles dual-SIM devices whose platform TelephonyManager exposes per-slot methods with an MSMS
 * suffix. It reaches the phone service through the plain ITelephony binder and the default
 * SmsManager. It keeps the inherited create and adds no probe of its own, and every extra field
 * and network value is fixed.
 */
package com.zenvenex.sim;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;

import com.zenvenex.commons.DualSimUtils;
import com.zenvenex.commons.Reflect;
import com.zenvenex.commons.ServiceManagerProxy;

public final class LinkIdCardAccess extends AbsDualSim {

    private Object smsManager = null;
    private Object telephonyManager = null;

    public LinkIdCardAccess() {
    }

    @Override
    protected final Object getTelephonyStub(int i) {
        return loadTelephony();
    }

    @Override
    public final boolean directCall(Context context, String number, int simSlotPos) {
        // Starts as true and flips only when startActivity throws; the slot goes in the linkID
        // extra.
        boolean isCalled = true;
        Intent intent = new Intent("android.intent.action.CALL", Uri.fromParts("tel",
                number, null));
        intent.putExtra("linkID", simSlotPos);
        intent.putExtra("Bluetooth", "true");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Throwable t) {
            isCalled = false;
        }
        return isCalled;
    }

    @Override
    public final int getPriority() {
        return 32;
    }

    @Override
    public final String getImsi(int simSlotPos, Context context) {
        Object tm = getTelephonyManager(simSlotPos);
        String imsi = null;
        try {
            imsi = (String) Reflect.invokeMethod(tm, "getSubscriberIdMSMS",
                    new Object[]{ Integer.valueOf(simSlotPos) }); // heh... instead of getSubscriberId it uses getSubscriberIdMSMS
        } catch (Throwable t) {
        }
        return imsi;
    }

    private static com.android.internal.telephony.ITelephony loadTelephony() {
        com.android.internal.telephony.ITelephony telephony = null;
        try {
            telephony = com.android.internal.telephony.ITelephony.Stub.asInterface(ServiceManagerProxy.getService("phone"));
        } catch (Exception e) {
        }
        return telephony;
    }

    @Override
    protected final Object getTelephonyManager(int simSlotPos) {
        if (telephonyManager == null) {
            try {
                // Depends on DualSimUtils.appContext being set first; if the lookup throws, the
                // field stays null and is retried next time.
                telephonyManager = DualSimUtils.appContext.getSystemService(Context.TELEPHONY_SERVICE);
            } catch (Throwable t) {
            }
        }
        return telephonyManager;
    }

    @Override
    public final String getSimOperator(int simSlotPos) {
        Object tm = getTelephonyManager(simSlotPos);
        String simOperatorInfo;
        try {
            // Calls an int-taking getSimOperator by reflection; any Exception, including a missing
            // method, defers to the base class.
            simOperatorInfo = (String) Reflect.invokeMethod(tm, "getSimOperator",
                    new Object[]{ Integer.valueOf(simSlotPos) });
        } catch (Exception e) {
            simOperatorInfo = super.getSimOperator(simSlotPos);
        }
        return simOperatorInfo;
    }

    @Override
    protected final Object getSmsManagerStub(int position) {
        // Position is ignored; one default SmsManager is cached and used for both slots.
        if (smsManager == null) {
            try {
                smsManager = SmsManager.getDefault();
            } catch (Throwable t) {
            }
        }
        return smsManager;
    }

    @Override
    protected final void initDefaults() {
        msgExtraField = "sim_id";
        mmsExtraField = "sim_id";
        callLogExtraField = "sim_id";
        msgNetwork1 = "0";
        mmsNetwork1 = "0";
        msgNetwork2 = "1";
        mmsNetwork2 = "1";
        // Calls map to 1 and 2 while messages map to 0 and 1, with all three stored under sim_id.
        callNetwork1 = "1";
        callNetwork2 = "2";
    }

    @Override
    public final boolean isSimReady(int index) {
        boolean isReady;
        try {
            // Uses getSimStateMSMS. A failure is printed and reported as not ready, and only state
            // 5 counts as ready.
            isReady = ((Integer) Reflect.invokeMethod(getTelephonyManager(index),
                    "getSimStateMSMS", new Object[]{ Integer.valueOf(index) })).intValue() == 5;
        } catch (Exception e) {
            e.printStackTrace();
            isReady = false;
        }
        return isReady;
    }
}
