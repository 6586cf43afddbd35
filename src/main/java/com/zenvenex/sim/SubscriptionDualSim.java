/*
 * Adapts the shared dual-SIM base to phones whose ordinary TelephonyManager takes a 0-based
 * subscription index in methods like getSubscriberId(int) and getSimState(int). One system "phone"
 * manager and one default SmsManager are cached and shared by both slots; the slot is passed on
 * each reflective call. Calls carry the slot in intent extras after a system setting is written.
 */
package com.zenvenex.sim;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.zenvenex.commons.DualSimUtils;
import com.zenvenex.commons.Reflect;
import com.zenvenex.commons.ServiceManagerProxy;

/**订阅式双卡*/
public final class SubscriptionDualSim extends AbsDualSim {
	@Override
	protected final Object getTelephonyStub(int simPos) {
		// Every slot shares the "phone" binder, looked up again on each call.
		return SubscriptionDualSim.getPhone();
	}

	@Override
	public final boolean directCall(Context context, String number, int simPos) {
		boolean result = true;
		Intent intent = new Intent(Intent.ACTION_CALL,
				Uri.fromParts("tel", number, null));
		// The same slot goes under two capitalisations of the key.
		intent.putExtra("Subscription", simPos);
		intent.putExtra("subscription", simPos);
		intent.putExtra("Bluetooth", "true");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try {
			// Inside the same try as startActivity, so if writing the setting throws, no call is
			// started and false is returned.
			Settings.System.putInt(DualSimUtils.appContext.getContentResolver(),
					"callback_priority_enabled", 1);
			context.startActivity(intent);
		} catch (Throwable e) {
			result = false;
		}

		return result;
	}

	@Override
	public final int getPriority() {
		return 11;
	}

	@Override
	public final String getImsi(int simPos, Context ctx) {
		String ret = null;
		Object sim_manager = getTelephonyManager(simPos);

		try {
			// getSubscriberId(simPos) on the shared manager; null on any failure.
			ret = (String) Reflect.invokeMethod(sim_manager, "getSubscriberId", new Object[] { Integer.valueOf(simPos) });
		} catch (Throwable t) {
		}

		return ret;
	}

	private static com.android.internal.telephony.ITelephony getPhone() {
		com.android.internal.telephony.ITelephony result = null;

		try {
			result = com.android.internal.telephony.ITelephony.Stub
					.asInterface(ServiceManagerProxy.getService("phone"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	private Object telephonyManagerCache = null;

	@Override
	protected final Object getTelephonyManager(int simPos) {
		// A failed lookup leaves null and is retried on the next call.
		if (null == telephonyManagerCache) {
			try {
				telephonyManagerCache = DualSimUtils.appContext.getSystemService("phone");
			} catch (Throwable t) {}
		}
		return telephonyManagerCache;
	}

	@Override
	public final String getSimOperator(int simPos) {
		Object localObject = getTelephonyManager(simPos);
		String mccmnc = "";
		try {
			// getSimOperator(simPos), else the base class value on any Exception.
			mccmnc = (String) Reflect.invokeMethod(localObject, "getSimOperator", new Object[] {
				new Integer(simPos)});
		} catch (Exception e) {
			mccmnc = super.getSimOperator(simPos);
		}

		return mccmnc;
	}

	private Object smsManagerCache = null;

	@Override
	protected final Object getSmsManagerStub(int simPos) {
		// One default SmsManager serves both slots; simPos is ignored.
		if (null == smsManagerCache) {
			try {
				smsManagerCache = SmsManager.getDefault();
			} catch (Throwable t) {}
		}
		return smsManagerCache;
	}

	@Override
	protected final void initDefaults() {
		// "sub_id" serves SMS, MMS and call log, with "0"/"1" equal to simPos.
		msgExtraField = mmsExtraField = callLogExtraField = "sub_id";

		msgNetwork1 = mmsNetwork1 = callNetwork1 = "0";
		msgNetwork2 = mmsNetwork2 = callNetwork2 = "1";
	}

	@Override
	public final boolean isSimReady(int simPos) {
		boolean result = false;
		Object telephonyManager = getTelephonyManager(simPos);
		try {
			// A null manager, null state or failing call counts as not ready.
			int state = (Integer) Reflect.invokeMethod(telephonyManager, "getSimState", new Object[] { Integer.valueOf(simPos) });
			result = TelephonyManager.SIM_STATE_READY == state;
		} catch (Exception e) {}
		return result;
	}
}
