/*
 * Adapts the shared dual-SIM base to phones that hand out a separate TelephonyManager, SmsManager
 * and ITelephony for each slot. Nothing is cached: every lookup calls the slot-taking static
 * getDefault(int) by reflection or fetches the "phone0"/"phone1" binder again. Slots are 0-based,
 * matching the "0"/"1" network values stored in the "phoneid" call-log and "phone_id" message
 * columns.
 */
package com.zenvenex.sim;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.zenvenex.commons.Reflect;
import com.zenvenex.commons.ServiceManagerProxy;

/**双卡链接*/
public final class PhoneIdDualSim extends AbsDualSim {

	@Override
	protected final Object getTelephonyStub(int simPos) {
		return PhoneIdDualSim.getPhone(simPos);
	}

	@Override
	protected final Object getTelephonyManager(int simPos) {
		return PhoneIdDualSim.getTelephonyManagerBySlot(simPos);
	}

	@Override
	protected final Object getSmsManagerStub(int simPos) {
		return PhoneIdDualSim.getSmsManagerBySlot(simPos);
	}

	@Override
	public final boolean directCall(Context context, String number, int simPos) {
		boolean result = true;
		Intent intent = new Intent(Intent.ACTION_CALL,
				Uri.fromParts("tel", number, null));
		try {
			// The same slot goes into both the subscription and phone_id extras.
			intent.putExtra("subscription", simPos);
			intent.putExtra("phone_id", simPos);
			intent.putExtra("Bluetooth", "true");
			intent.putExtra("com.android.phone.extra.SIM_SELECTED", true);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	@Override
	public final int getPriority() {
		return 7;
	}

	@Override
	public final String getImsi(int simPos, Context context) {
		try {
			TelephonyManager manager = getTelephonyManagerBySlot(simPos);
			// A null manager throws here and is caught, so the result is null.
			return manager.getSubscriberId();
		} catch (Exception e) {

		}
		return null;
	}

	private static com.android.internal.telephony.ITelephony getPhone(int simPos) {
		com.android.internal.telephony.ITelephony phone = null;
		try {
			// Any positive simPos uses "phone1"; 0 and negative values use "phone0".
			android.os.IBinder stubObj = ServiceManagerProxy
					.getService(simPos > 0 ? "phone1" : "phone0");
			phone = com.android.internal.telephony.ITelephony.Stub.asInterface(stubObj);
		} catch (Exception e) {}

		return phone;
	}

	private static TelephonyManager getTelephonyManagerBySlot(int simPos) {
		TelephonyManager manager = null;
		try {
			// Calls TelephonyManager.getDefault(int) reflectively; any failure yields null.
			manager = (TelephonyManager) Reflect.invokeStaticMethod("android.telephony.TelephonyManager", "getDefault",
					new Object[] {new Integer(simPos)});
		} catch (Throwable e) {
		}
		return manager;
	}

	@Override
	public final String getSimOperator(int simPos) {
		Object manager = getTelephonyManagerBySlot(simPos);
		String mccmnc = "";
		try {
			// The per-slot manager is still given the slot as getSimOperator(simPos); on failure
			// the base class value is used.
			mccmnc = (String) Reflect.invokeMethod(manager, "getSimOperator", new Object[] {
				new Integer(simPos)
			});
		} catch (Exception e) {
			mccmnc = super.getSimOperator(simPos);
		}

		return mccmnc;
	}

	private static SmsManager getSmsManagerBySlot(int simPos) {
		SmsManager result = null;

		try {
			// Same pattern with SmsManager.getDefault(int).
			result = (SmsManager) Reflect.invokeStaticMethod("android.telephony.SmsManager", "getDefault",
					new Object[] {new Integer(simPos)});
		} catch (Exception e) {}

		return result;
	}

	@Override
	protected final void initDefaults() {
		callLogExtraField = "phoneid";
		msgExtraField = mmsExtraField = "phone_id";

		msgNetwork1 = mmsNetwork1 = callNetwork1 = "0";
		msgNetwork2 = mmsNetwork2 = callNetwork2 = "1";
	}

	@Override
	public final boolean isSimReady(int simPos) {
		boolean result = false;
		TelephonyManager manager = getTelephonyManagerBySlot(simPos);

		// Not wrapped in try: only a null manager gives false, while an exception from getSimState
		// reaches the caller.
		if (manager != null && TelephonyManager.SIM_STATE_READY == manager.getSimState()) {
			result = true;
		}
		return result;
	}
}
