/*
 * Adapts the shared dual-SIM base to phones with MSimTelephonyManager, MSimSmsManager and a
 * "phone_msim" binder, each fetched lazily and cached after the first success. create keeps the
 * adapter only when the manager's getSubscriberId(int) exists. Slots are 0-based throughout and
 * passed per call, and the stored network values "0" and "1" equal simPos.
 */
package com.zenvenex.sim;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.zenvenex.commons.Reflect;
import com.zenvenex.commons.ServiceManagerProxy;

/**多卡链接*/
public final class MSimDualSim extends AbsDualSim {
	@Override
	protected final Object getTelephonyStub(int simPos) {
		return getMsimPhone();
	}

	@Override
	public final SimCallHandler create(Context context, boolean b) {
		SimCallHandler result = super.create(context, b);
		if (null != result) { // 探测是否支持 MSim 接口
			try {
				// Never runs; it gives the try block a statement that can throw
				// NoSuchMethodException, so the checked catch below is allowed.
				if (false) throw (NoSuchMethodException) null;
				Object manager = getTelephonyManager(0);
				// Only a missing method rejects; other Exceptions keep the base result, but an
				// Error is not caught here.
				Reflect.invokeMethod(manager, "getSubscriberId", new Object[] { 0 });
			} catch (NoSuchMethodException e) {
				result = null;
			} catch (Exception e) {}
		}
		return result;
	}

	@Override
	public final boolean directCall(Context context, String number, int simPos) {
		// Built outside the try, so only startActivity failures turn into false. "subscription"
		// carries the 0-based slot, and "Bluetooth" is the string "true", not a boolean.
		Intent intent = new Intent(Intent.ACTION_CALL,
				Uri.fromParts("tel", number, null));
		intent.putExtra("subscription", simPos);
		intent.putExtra("Bluetooth", "true");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		boolean result = false;
		try {
			context.startActivity(intent);
			result = true;
		} catch (Throwable e) {}

		return result;
	}

	@Override
	public final int getPriority() {
		return 12;
	}

	@Override
	public final String getImsi(int simPos, Context context) {
		Object sim_manager = getTelephonyManager(simPos);
		String ret = null;
		try {
			// getSubscriberId(simPos) on the MSim manager; null on any Exception.
			ret = (String) Reflect.invokeMethod(sim_manager, "getSubscriberId", new Object[] { simPos });
		} catch (Exception e) {}

		return ret;
	}

	private com.android.internal.telephony.msim.ITelephonyMSim msimPhone = null;

	private com.android.internal.telephony.msim.ITelephonyMSim getMsimPhone() {
		// A failed lookup leaves null and is retried on the next call; one binder serves both
		// slots.
		if (null == msimPhone) {
			try {
				msimPhone = com.android.internal.telephony.msim.ITelephonyMSim.Stub
						.asInterface(ServiceManagerProxy
								.getService("phone_msim"));
			} catch (Exception e) {}
		}
		return msimPhone;
	}

	private Object telephonyManagerCache = null;

	@Override
	protected final Object getTelephonyManager(int simPos) {
		// simPos is ignored because the MSim manager takes the slot on each method call.
		if (null == telephonyManagerCache) {
			try {
				telephonyManagerCache = Reflect.invokeStaticMethodWithTypes(
						"android.telephony.MSimTelephonyManager", "getDefault", (Object[]) null, (Class[]) null);
			} catch (Exception e) {}
		}
		return telephonyManagerCache;
	}

	@Override
	public final String getSimOperator(int simPos) {
		Object localObject = getTelephonyManager(simPos);
		String mccmnc = "";
		try {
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
		// Same lazy caching as getTelephonyManager, with MSimSmsManager.
		if (null == smsManagerCache) {
			try {
				smsManagerCache = Reflect.invokeStaticMethodWithTypes(
						"android.telephony.MSimSmsManager", "getDefault", (Object[]) null, (Class[]) null);
			} catch (Exception e) {}
		}
		return smsManagerCache;
	}

	@Override
	protected final void initDefaults() {
		// One column, "sub_id", serves SMS, MMS and call log.
		msgExtraField = mmsExtraField = callLogExtraField = "sub_id";

		msgNetwork1 = mmsNetwork1 = callNetwork1 = "0";
		msgNetwork2 = mmsNetwork2 = callNetwork2 = "1";
	}

	@Override
	public final boolean isSimReady(int simPos) {
		boolean result = false;
		try {
			Object telephonyManager = getTelephonyManager(simPos);
			if (null != telephonyManager) {
				// A null manager or failing call leaves result false.
				int state = (Integer) Reflect.invokeMethod(telephonyManager, "getSimState", new Object[] { simPos });
				result = TelephonyManager.SIM_STATE_READY == state;
			}
		} catch (Exception e) {}
		return result;
	}
}
