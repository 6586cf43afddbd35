/*
 * Works with separate per-slot objects: telephony stubs "phone" and "phone2", SMS stubs "isms" and
 * "ism2", and two TelephonyManagers from MultiSimTelephonyManager.getDefault(int), held in a
 * cached array. The constructor checks those managers and the SimId enum to set two flags. getImsi
 * reads dsApiEnabled to choose between getSubscriberIdDs, which takes the slot as an argument, and
 * the per-slot manager's plain getSubscriberId. isSimReady reports every slot as ready.
 */
package com.zenvenex.sim;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ISms;
import com.android.internal.telephony.ITelephony;
import com.zenvenex.commons.CursorUtils;
import com.zenvenex.commons.DualSimUtils;
import com.zenvenex.commons.LogFile;
import com.zenvenex.commons.Reflect;
import com.zenvenex.commons.ServiceManagerProxy;

/**
 * 双卡实现<br>
 * 找到<br>
 * <ul>
 * <li><b>android.telephony.MultiSimTelephonyManager</b> 获得 <b>SIM1/SIM2</b> 的 TelephonyManager
 * <li><b>phone/phone2</b> 获得 <b>SIM1/SIM2</b> 相关操作接口
 * <li><b>isms/ism2</b> 获得 <b>SIM1/SIM2</b> 短信接口
 * </ul>
 */
public final class MultiSimProvider2 extends AbsDualSim {

	/**
	 * True when both slot managers are the same object or either one is missing. In that case
	 * getImsi passes the slot to getSubscriberIdDs.
	 */
	private boolean dsApiEnabled = false;
	/**
	 * Becomes true only when PhoneConstants$SimId provides both SIM1 and SIM2.
	 */
	private boolean simIdsPresent = false;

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
		return (getManagerForSlot(simSlot));
	}

	@Override
	protected final Object getSmsManagerStub(int simSlot) {
		return getSmsManagerForSlot(simSlot);
	}

	/**
	 * 检查环境完整性
	 */
	public MultiSimProvider2() {
		// Example: if getDefault(0) and getDefault(1) return the same instance, dsApiEnabled is
		// true. Two distinct instances leave it false, and a null for either slot makes it true.
		TelephonyManager tm1 = getManagerForSlot(0);
		TelephonyManager tm2 = getManagerForSlot(1);
		if (tm1 != null && tm2 != null) {
			if (tm1 == tm2) {
				dsApiEnabled = true;
			}
		} else {
			dsApiEnabled = true;
		}
		Enum sim1 = getSimIdEnum(0);
		Enum sim2 = getSimIdEnum(1);

		if (sim1 != null && sim2 != null) {
			simIdsPresent = true;
		}
	}

	/**
	 * 获得simId
	 */
	private Enum getSimIdEnum(int simSlot) {
		try {
			// Slot 0 or a negative slot maps to SIM1, and any higher slot to SIM2. A lookup
			// failure returns null.
			if (simSlot <= 0) {
				return (Enum) Reflect.getStaticFieldValue(
						"com.android.internal.telephony.PhoneConstants$SimId", "SIM1");
			} else {
				return (Enum) Reflect.getStaticFieldValue(
						"com.android.internal.telephony.PhoneConstants$SimId", "SIM2");
			}
		} catch (Exception e) {
			LogFile.reset();
		}
		return null;
	}

	/**
	 * getSimId:{@link #getSimIdEnum(int)}
	 */
	public final boolean directCall(Context context, String phoneNumber, int simSlot) {
		boolean success = true;

		Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", phoneNumber, null));
		try {
			Enum simId = getSimIdEnum(simSlot);
			if (simId != null) {

				// The second putExtra uses the same key and replaces the enum, so the intent
				// carries simId and simSlot as the int slot. When the enum is unavailable, no slot
				// extras are added.
				intent.putExtra("simId", simId);
				intent.putExtra("simId", simSlot);
				intent.putExtra("simSlot", simSlot);
			}
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			context.startActivity(intent);
		} catch (Exception e) {
			success = false;
		}

		return success;
	}

	@Override
	public final int getPriority() {
		return 42;
	}

	@Override
	public final String getImsi(int simSlot, Context oContext) {
		String imsi = null;
		TelephonyManager mTelMgr;
		try {
			mTelMgr = getManagerForSlot(simSlot);
			if (dsApiEnabled) {
				Object[] params = new Object[1];
				params[0] = simSlot;
				imsi = (String) Reflect.invokeMethod(mTelMgr, "getSubscriberIdDs", params);
				return imsi;
			}
		} catch (Exception e) {
			LogFile.reset();
			return null;
		}
		// Reached only when dsApiEnabled is false. It asks the slot's own manager without a slot
		// argument.
		imsi = mTelMgr.getSubscriberId();

		return imsi;
	}

	private TelephonyManager[] telMgrs = null;

	private TelephonyManager getManagerForSlot(int simSlot) {
		// The array is created once and kept even if a reflective call fails. Entries that were
		// not filled stay null, and later calls do not retry.
		if (telMgrs == null) {
			try {
				// get the TelMgr
				telMgrs = new TelephonyManager[2];
				telMgrs[0] = (TelephonyManager) Reflect.invokeStaticMethod(
						"android.telephony.MultiSimTelephonyManager", "getDefault",
						new Object[] { 0 });
				telMgrs[1] = (TelephonyManager) Reflect.invokeStaticMethod(
						"android.telephony.MultiSimTelephonyManager", "getDefault",
						new Object[] { 1 });
			} catch (Exception e) {
			}

		}
		// Slot 2 or higher gets null.
		if (telMgrs != null && telMgrs.length > simSlot) {
			return telMgrs[simSlot];
		}
		return null;
	}

	private static ISms getSmsManagerForSlot(int simSlot) {
		ISms smsManager = null;
		try {
			if (simSlot == 0) {
				// Slot 0 uses "isms", and every other slot uses "ism2".
				smsManager = ISms.Stub.asInterface(ServiceManagerProxy.getService("isms"));
			} else {
				smsManager = ISms.Stub.asInterface(ServiceManagerProxy.getService("ism2"));
			}
		} catch (Exception ee) {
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
		callNetwork1 = "0";
		callNetwork2 = "1";

		if (CursorUtils.hasColumn(DualSimUtils.appContext, Uri.parse("content://sms"),
				"sim_id") != 0) {
			msgExtraField = "sim_slot";
			mmsExtraField = "sim_slot";
		}
	}

	@Override
	public final boolean isSimReady(int simSlot) {
		// Every slot is reported ready without any query.
		return true;
	}

}
