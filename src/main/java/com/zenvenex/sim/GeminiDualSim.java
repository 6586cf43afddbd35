/*
 * Adapts the shared dual-SIM base to phones whose telephony manager offers "Gemini" methods taking
 * a 0-based slot. create keeps the adapter only when getSubscriberIdGemini can be found; the IMSI,
 * operator and SIM-state queries then pass simPos unchanged. directCall picks one of three
 * dispatch routes from DualSimUtils' platform checks, and initDefaults chooses the SMS/MMS column
 * from the SMS table. getSmsManagerStub always returns null.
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

/**双链接（Gemini 接口）*/
public final class GeminiDualSim extends AbsDualSim {
	/**
	 * Set only by initDefaults, when SMS and MMS switch to the itemInfoid column.
	 */
	private boolean itemInfoFallback = false;

	@Override
	public final Object getSmsManagerStub(int i) {
		return null;
	}

	@Override
	public final SimCallHandler create(Context context, boolean b) {
		SimCallHandler result = super.create(context, b);
		if (null != result) {
			// 探测是否支持 Gemini 接口
			try {
				// Never runs; it gives the try block a statement that can throw
				// NoSuchMethodException, so the checked catch below is allowed.
				if (false) throw (NoSuchMethodException) null;
				Object manager = getTelephonyManager(0);
				// Only a missing method rejects the adapter; other throwables keep the base
				// result.
				Reflect.invokeMethod(manager, "getSubscriberIdGemini", new Object[] { 0 });
			} catch (NoSuchMethodException e) {
				result = null;
			} catch (Throwable t) {}
		}

		return result;
	}

	@Override
	public final boolean directCall(Context context, String number, int simPos) {
		// Starts true and is cleared only by an exception, so a broadcast that is sent counts as
		// success whether or not a call follows.
		boolean result = true;

		// The Jelly Bean route starts the call activity with slot extras; the ICS route sends an
		// explicit broadcast to the phone app's OutgoingCallReceiver with force.slot set; the last
		// route broadcasts "out_going_call_to_phone_app" carrying the number. The Jelly Bean check
		// comes first, so the ICS branch only sees devices failing it.
		if (DualSimUtils.isJellyBeanOrAbove()) {
			try {
				Intent intent = new Intent(Intent.ACTION_CALL,
						Uri.fromParts("tel", number, null));
				intent.putExtra("simId", simPos);
				intent.putExtra("com.android.phone.extra.slot", simPos);
				// As in CoolPadDualSim, slot 0 maps to "nettype2" and any other slot to
				// "nettype1".
				if (simPos == 0) {
					intent.putExtra("netmode", "nettype2");
				} else {
					intent.putExtra("netmode", "nettype1");
				}
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			} catch (Exception e) {
				result = false;
			}
		} else if (DualSimUtils.isIcsOrAbove()) {
			try {
				Intent callIntent = new Intent("com.android.phone.OutgoingCallReceiver");
				callIntent.putExtra("com.android.phone.extra.slot", simPos);
				callIntent.putExtra("simId", simPos);
				callIntent.putExtra("com.android.phone.force.slot", true);
				callIntent.setClassName("com.android.phone", "com.android.phone.OutgoingCallReceiver");
				callIntent.setData(Uri.fromParts("tel", number, null));
				context.sendBroadcast(callIntent);
			} catch (Exception e) {
				result = false;
			}
		} else {
			try {
				Intent localIntent = new Intent();
				localIntent.setAction("out_going_call_to_phone_app");
				localIntent.putExtra("number", number);
				localIntent.putExtra("simId", simPos);
				localIntent.putExtra("com.android.phone.extra.slot", simPos);
				localIntent.putExtra("launch_from_dialer", 1);
				localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.sendBroadcast(localIntent);
			} catch (Exception e) {
				result = false;
			}
		}
		return result;
	}

	@Override
	public final int getPriority() {
		return 13;
	}

	@Override
	public final String getImsi(int simPos, Context context) {
		Object manager = getTelephonyManager(simPos);
		String imsi = null;
		try {
			// simPos is passed as is, so slot 0 asks getSubscriberIdGemini(0); any failure returns
			// null.
			imsi = (String) Reflect.invokeMethod(manager, "getSubscriberIdGemini", new Object[] { simPos });
		} catch (Throwable t) {
		}
		return imsi;
	}

	private Object phoneInterfaceCache = null;

	@Override
	protected final Object getTelephonyStub(int simPos) {
		// The "phone" binder is looked up once and shared by both slots; a failed lookup is
		// retried next time.
		if (null == phoneInterfaceCache) {
			try {
				phoneInterfaceCache = com.android.internal.telephony.ITelephony.Stub
						.asInterface(ServiceManagerProxy.getService("phone"));
			} catch (Exception e) {}
		}
		return phoneInterfaceCache;
	}

	private Object telephonyManagerCache = null;

	@Override
	protected final Object getTelephonyManager(int simPos) {
		if (null == telephonyManagerCache) {
			// The system "phone" service is the first candidate.
			telephonyManagerCache = DualSimUtils.appContext.getSystemService("phone");
		}
		try {
			// Every call re-probes the cached manager; when the Gemini method can't be called, the
			// cache is replaced with TelephonyManager.getDefault(), and that replacement is itself
			// probed on the next call.
			Reflect.invokeMethod(telephonyManagerCache, "getSubscriberIdGemini", new Object[] { 0 });
		} catch (Throwable t) {
			try {
				telephonyManagerCache = Reflect.invokeStaticMethodWithTypes("android.telephony.TelephonyManager", "getDefault", (Object[]) null, (Class[]) null);
			} catch (Throwable t1) {}
		}
		return telephonyManagerCache;
	}

	@Override
	public final String getSimOperator(int simPos) {
		Object manager = getTelephonyManager(simPos);
		String mccmnc = "";
		try {
			// getSimOperator(simPos) with the 0-based slot, falling back to the base class on any
			// Exception.
			mccmnc = (String) Reflect.invokeMethod(manager, "getSimOperator", new Object[] {
				Integer.valueOf(simPos)});
		} catch (Exception e) {
			mccmnc = super.getSimOperator(simPos);
		}

		return mccmnc;
	}

	@Override
	protected final void initDefaults() {
		callLogExtraField = "moduletype";
		msgExtraField = mmsExtraField = "sim_id";
		// A zero result, which CoolPadDualSim reads as the column being present, moves SMS and MMS
		// from "sim_id" to "itemInfoid"; the call log always uses "moduletype".
		if (CursorUtils.hasColumn(DualSimUtils.appContext, Telephony.Sms.CONTENT_URI, "itemInfoid") == 0) {
			msgExtraField = mmsExtraField = "itemInfoid";
			itemInfoFallback = true;
		}

		msgNetwork1 = mmsNetwork1 = callNetwork1 = "1";
		msgNetwork2 = mmsNetwork2 = callNetwork2 = "2";
	}

	@Override
	public final boolean isSimReady(int simPos) {
		boolean result = false;
		Object telephonyManager = getTelephonyManager(simPos);
		if (null != telephonyManager) {
			try {
				// A null state unboxes to an exception and counts as not ready.
				int state = (Integer) Reflect.invokeMethod(telephonyManager, "getSimStateGemini", new Object[] { simPos });
				result = TelephonyManager.SIM_STATE_READY == state;
			} catch (Exception e) {}
		}

		return result;
	}
}
