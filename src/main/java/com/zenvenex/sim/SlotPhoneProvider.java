/*
 * Gets per-slot TelephonyManagers from the "phone1" and "phone2" system services and keeps them in
 * an array. Telephony stubs use the same two names, and SMS stubs use "isms"/"isms2". IMSI and
 * readiness are read from the slot's manager. Calls tag the slot with a RILConstants$SimCardID
 * enum extra.
 */
package com.zenvenex.sim;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ISms;
import com.android.internal.telephony.ITelephony;
import com.zenvenex.commons.DualSimUtils;
import com.zenvenex.commons.LogFile;
import com.zenvenex.commons.Reflect;
import com.zenvenex.commons.ServiceManagerProxy;

/**
 * 双卡实现类<br>
 * 找到<br>
 * <li>{@link TelephonyManager}<b>phone1/phone2</b> 获得 <b>SIM1/SIM2</b>运营商信息，串号等信息 <li>{@link ITelephony} <b>phone1/phone2</b> 获得
 * <b>SIM1/SIM2</b> 相关操作接口 <li><b>isms/isms2</b> 获得 <b>SIM1/SIM2</b> 短信接口<br>
 */
public final class SlotPhoneProvider extends AbsDualSim {

	@Override
	protected final Object getTelephonyStub(int simSlot) {

		if (simSlot == 1) {
			return (ITelephony.Stub.asInterface(ServiceManagerProxy.getService("phone2")));
		} else {
			// Slot 0, and any value other than 1, uses "phone1" rather than "phone".
			return (ITelephony.Stub.asInterface(ServiceManagerProxy.getService("phone1")));
		}
	}

	@Override
	protected final Object getTelephonyManager(int simSlot) {
		return getSlotManager(simSlot);
	}

	@Override
	public final Object getSmsManagerStub(int simSlot) {
		if (simSlot == 1) {
			// Slot 1 uses "isms2", and any other value uses "isms".
			return (ISms.Stub.asInterface(ServiceManagerProxy.getService("isms2")));
		} else {
			return (ISms.Stub.asInterface(ServiceManagerProxy.getService("isms")));
		}
	}

	public final boolean directCall(Context context, String phoneNumber, int simSlot) {
		boolean success = true;

		Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", phoneNumber, null));
		try {
			Enum simId = null;
			// Slot 0 or less maps to ID_ZERO, and anything higher to ID_ONE. If the lookup fails,
			// no call is started and false is returned.
			if (simSlot <= 0) {
				simId = (Enum) Reflect.getStaticFieldValue("com.android.internal.telephony.RILConstants$SimCardID", "ID_ZERO");
			} else {
				simId = (Enum) Reflect.getStaticFieldValue("com.android.internal.telephony.RILConstants$SimCardID", "ID_ONE");
			}
			intent.putExtra("simId", simId);

			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			context.startActivity(intent);
		} catch (Exception e) {
			success = false;
			LogFile.reset();
		}

		return success;
	}

	@Override
	public final int getPriority() {
		return 44;
	}

	@Override
	public final String getImsi(int simSlot, Context oContext) {
		String imsi = null;
		TelephonyManager mTelMgr = null;

		try {
			mTelMgr = getSlotManager(simSlot);
			// If the manager is null, the resulting exception is caught and null is returned.
			imsi = mTelMgr.getSubscriberId();
		} catch (Exception ee) {
			LogFile.reset();
		}
		return imsi;
	}

	private TelephonyManager[] telMgrs = null;

	private TelephonyManager getSlotManager(int simSlot) {
		if (telMgrs == null) {
			try {
				// The array is created once and kept even when a service is missing or
				// getSystemService throws, so later calls never look the managers up again.
				telMgrs = new TelephonyManager[2];

				telMgrs[0] = (TelephonyManager) DualSimUtils.appContext.getSystemService("phone1");
				telMgrs[1] = (TelephonyManager) DualSimUtils.appContext.getSystemService("phone2");
				// On the first call, the slot's entry is returned right after filling.
				if (telMgrs != null && telMgrs.length > simSlot) {
					return telMgrs[simSlot];
				}
			} catch (Exception ex) {
				LogFile.reset();
			}
		}
		// Slot 2 or higher gets null.
		if (telMgrs != null && telMgrs.length > simSlot) {
			return telMgrs[simSlot];
		}
		return null;
	}

	@Override
	protected final void initDefaults() {
		msgExtraField = "sim_id";
		mmsExtraField = "sim_id";
		callLogExtraField = "sim_id";

		msgNetwork1 = "0";
		mmsNetwork1 = "0";
		callNetwork1 = "0";
		msgNetwork2 = "1";
		mmsNetwork2 = "1";
		callNetwork2 = "1";
	}

	@Override
	public final boolean isSimReady(int simSlot) {
		TelephonyManager simTelMgr = getSlotManager(simSlot);
		// A missing manager gives false. Only SIM_STATE_READY counts as ready.
		return simTelMgr != null && simTelMgr.getSimState() == TelephonyManager.SIM_STATE_READY;
	}

}
