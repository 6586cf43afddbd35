/*
 * Reaches per-slot telephony stubs ("phone"/"phone2") and SMS stubs ("isms"/"isms2") by service
 * name, but it has no telephony manager and reports no slot as ready. IMSI and device id come from
 * the default TelephonyManager, whatever slot is asked for. Calls carry a "simnum" extra taken
 * from the call values, which start at 1.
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
import com.zenvenex.commons.ServiceManagerProxy;

import java.util.ArrayList;

/**
 * 找到<br>
 * <li>{@link ITelephony} <b>phone/phone2</b> 获得 <b>SIM1/SIM2</b>
 * 的相关操作接口
 * <li><b>isms/isms2</b> 获得 <b>SIM1/SIM2</b> 短信接口
 */
public final class SingleSimProvider extends AbsDualSim {

	private TelephonyManager[] telMgrs = null;

	@Override
	protected final Object getTelephonyStub(int simSlot) {
		Object mTelephonyStub = null;
		if (simSlot == 1) {
			mTelephonyStub = ITelephony.Stub.asInterface(ServiceManagerProxy.getService("phone2"));
		} else {
			mTelephonyStub = ITelephony.Stub.asInterface(ServiceManagerProxy.getService("phone"));
		}
		return mTelephonyStub;
	}

	@Override
	protected final Object getTelephonyManager(int simSlot) {
		// There is no per-slot manager, so null is returned for every slot.
		return null;
	}

	@Override
	protected final Object getSmsManagerStub(int simSlot) {
		if (simSlot == 1) {
			return (ISms.Stub.asInterface(ServiceManagerProxy.getService("isms2")));
		} else {
			return (ISms.Stub.asInterface(ServiceManagerProxy.getService("isms")));
		}
	}

	public final boolean isSimReady(int simSlot) {
		// Returns false for every slot, so getAvailableSimPosList returns an empty list.
		return false;
	}

	@Override
	public final boolean directCall(Context context, String phoneNumber, int simSlot) {
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", phoneNumber, null));

		// Slot 0 gives callNetwork1 ("1") and any other slot gives callNetwork2 ("2"). Failures in
		// parseInt or startActivity reach the caller, because nothing here catches them.
		final String simNum = simSlot != 0 ? callNetwork2 : callNetwork1;

		intent.putExtra("simnum", Integer.parseInt(simNum));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		context.startActivity(intent);
		return true;
	}

	@Override
	public final ArrayList getAvailableSimPosList() {
		ArrayList mAvailSimList = new ArrayList();
		// Checks slots 0 and 1. An exception for one slot is logged and that slot is skipped.
		for (int i = 0; i < 2; i++) {
			try {
				if (isSimReady(i)) {
					mAvailSimList.add(i);
				}
			} catch (Exception e) {
				LogFile.reset();
			}
		}
		return mAvailSimList;
	}

	@Override
	public final int getPriority() {
		return 43;
	}

	/**
	 * MEID/IMEI
	 */
	@Override
	public final String getDeviceId2(int simSlot) {
		String imei = null;

		try {
			// simSlot is ignored, so both slots return the default manager's device id.
			TelephonyManager telephonyManager = DualSimUtils.getTelephonyManager();
			imei = telephonyManager.getDeviceId();
		} catch (Exception ex) {
			LogFile.reset();
		}
		return imei;
	}

	@Override
	public final String getImsi(int simSlot, Context oContext) {
		String imsi = null;
		try {
			// simSlot is ignored, so both slots return the default subscriber id.
			imsi = DualSimUtils.getTelephonyManager().getSubscriberId();
		} catch (Exception ex) {
			LogFile.reset();
		}
		return imsi;
	}

	@Override
	protected final void initDefaults() {
		msgExtraField = "sub_id";
		mmsExtraField = "sub_id";
		callLogExtraField = "sub_id";

		msgNetwork1 = "0";
		mmsNetwork1 = "0";
		msgNetwork2 = "1";
		mmsNetwork2 = "1";
		// The call values are 1 and 2, while the message values are 0 and 1.
		callNetwork1 = "1";
		callNetwork2 = "2";
	}

}
