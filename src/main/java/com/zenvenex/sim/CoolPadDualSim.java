/*
 * Adapts the shared dual-SIM base to phones exposing a CPTelephonyManager and CPSmsManager, both
 * reached by reflection and cached after the first successful lookup. create keeps the adapter
 * only when the base accepts it and the manager answers getDualSubscriberId. The manager ignores
 * simPos when fetched, and each per-card query is then given the slot counted from 1, so slot 0
 * becomes 1. Calls go out as ACTION_CALL intents whose netmode extra picks the card. Most
 * reflective failures are swallowed and turn into null, false or a fallback value.
 */
package com.zenvenex.sim;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.TelephonyManager;

import com.zenvenex.commons.CursorUtils;
import com.zenvenex.commons.DualSimUtils;
import com.zenvenex.commons.Reflect;
import com.zenvenex.commons.ServiceManagerProxy;

/**酷派双卡适配*/
public final class CoolPadDualSim extends AbsDualSim {
	private final String tag3 = "CoolPadDualSim";
	private boolean dualSimEnabled = true;

	public CoolPadDualSim() {
		smsManagerCache = null;
		telephonyManagerCache = null;

		// dualSimEnabled is cleared if msgExtraField already holds "network_type" at construction,
		// the column initDefaults picks when the SMS table check returns nonzero.
		if ("network_type".equals(msgExtraField)) {
			dualSimEnabled = false;
		}
	}

	@Override
	public final SimCallHandler create(Context context, boolean printLogs) {
		SimCallHandler result = super.create(context, printLogs);
		if (result != null) {
			// 探测是否支持酷派的双卡接口
			try {
				// Never runs; it gives the try block a statement that can throw
				// NoSuchMethodException, which Java requires before that checked exception may be
				// caught below.
				if (false) throw (NoSuchMethodException) null;
				Object manager = getTelephonyManager(0);
				Reflect.getDeclaredMethods2(manager);
				// Only a missing method rejects the adapter; any other failure leaves result as
				// the base class returned it.
				Reflect.invokeMethod(manager, "getDualSubscriberId", new Object[] { 1 });
			} catch (NoSuchMethodException e) {
				result = null;
			} catch (Throwable t) {
			}
		}

		return result;
	}

	@Override
	public final boolean directCall(Context context, String number, int simPos) {
		boolean result = false;
		try {
			Intent intent = new Intent(Intent.ACTION_CALL,
					Uri.fromParts("tel", number, null));
			// Slot 0 is sent as "nettype2" and any other slot as "nettype1".
			if (simPos == 0) {
				intent.putExtra("netmode", "nettype2");
			} else {
				intent.putExtra("netmode", "nettype1");
			}
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			// true only means startActivity returned without throwing.
			result = true;
		} catch (Exception e) {}

		return result;
	}

	@Override
	public final int getPriority() {
		return 10;
	}

	@Override
	public final String getImsi(int simPos, Context context) {
		String ret = null;
		Object sim_manager = getTelephonyManager(simPos);
		try {
			// The vendor API counts slots from 1: simPos 0 asks for getDualSubscriberId(1), simPos
			// 1 for 2. Any failure leaves null.
			ret = (String) Reflect.invokeMethod(sim_manager, "getDualSubscriberId", new Object[] { Integer.valueOf(simPos + 1) });
		} catch (Throwable t) {
		}
		return ret;
	}

	private static com.android.internal.telephony.ITelephony getPhone() {
		com.android.internal.telephony.ITelephony phone = null;

		try {
			android.os.IBinder stubObj = ServiceManagerProxy
					.getService("phone");
			phone = com.android.internal.telephony.ITelephony.Stub.asInterface(stubObj);
		} catch (Exception e) {}

		return phone;
	}

	private Object smsManagerCache;

	@Override
	protected final Object getTelephonyStub(int simPos) {
		// Every slot shares the one "phone" binder, fetched again on each call; simPos is ignored.
		return getPhone();
	}

	private Object telephonyManagerCache;

	@Override
	protected final Object getTelephonyManager(int simPos) {
		// A failed lookup leaves null, so the next call retries; simPos is ignored because one
		// vendor manager serves both cards.
		if (null == telephonyManagerCache) {
			try {
				telephonyManagerCache = Reflect.invokeStaticNoArgs("com.yulong.android.telephony.CPTelephonyManager", "getDefault");
			} catch (Throwable t) {}
		}
		return telephonyManagerCache;
	}

	@Override
	public final String getSimOperator(int simPos) {
		Object localObject = getTelephonyManager(simPos);
		String mccmnc = "";
		try {
			// Tries getSimOperator(simPos + 1), then getDualSimOperator with the same 1-based
			// number, then the base class; only Exception is caught, so an Error escapes.
			mccmnc = (String) Reflect.invokeMethod(localObject, "getSimOperator", new Object[] {
				new Integer(simPos + 1)});
		} catch (Exception e) {
			try {
				mccmnc = (String) Reflect.invokeMethod(localObject, "getDualSimOperator", new Object[] {
					new Integer(simPos + 1)});
			} catch (Exception e2) {
				mccmnc = super.getSimOperator(simPos);
			}
		}

		return mccmnc;
	}

	@Override
	protected final Object getSmsManagerStub(int simPos) {
		// Same lazy, retry-on-null caching as getTelephonyManager, using CPSmsManager.
		if (null == smsManagerCache) {
			try {
				smsManagerCache = Reflect.invokeStaticNoArgs("com.yulong.android.telephony.CPSmsManager", "getDefault");
			} catch (Throwable t) {}
		}
		return smsManagerCache;
	}

	@Override
	protected final void initDefaults() {
		callLogExtraField = "moduletype";
		msgExtraField = mmsExtraField = "itemInfoid";
		msgNetwork1 = mmsNetwork1 = callNetwork1 = "1";
		msgNetwork2 = mmsNetwork2 = callNetwork2 = "2";

		// When the SMS table has no "itemInfoid" column (a nonzero result), SMS and MMS use
		// "network_type" instead. The call log keeps "moduletype".
		if (CursorUtils.hasColumn(DualSimUtils.appContext, Telephony.Sms.CONTENT_URI, "itemInfoid") != 0) {
			msgExtraField = mmsExtraField = "network_type";
		}
	}

	@Override
	public final boolean isSimReady(int simPos) {
		try {
			Object telephonyManager = getTelephonyManager(simPos);
			if (null != telephonyManager) {
				// Unboxing a null result throws inside the try, so it reads as not ready; with
				// simPos 0 the query is getDualSimState(1).
				int state = (Integer) Reflect.invokeMethod(telephonyManager, "getDualSimState", new Object[] { Integer.valueOf(simPos + 1) });
				return TelephonyManager.SIM_STATE_READY == state;
			}
		} catch (Exception e) {}
				
		return false;
	}

}
