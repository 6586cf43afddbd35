/*
 * Adapts the shared dual-SIM base to phones that register a second set of services under names
 * ending in "2": "phone2" for the telephony manager and binder, "isms2" for SMS. Slot 0 uses the
 * plain names and a positive slot the "2" names. The two system managers are fetched together on
 * first use and kept in a two-element array, while binders are fetched anew on each call. Calls
 * choose the card with a boolean slot2 extra.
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

/**双卡连接*/
public final class Slot2DualSim extends AbsDualSim {
	private final String tag2 = "CommonDualSimW2";

	public Slot2DualSim() {
		telephonyServices = null;
	}

	@Override
	protected final Object getTelephonyStub(int simPos) {
		return Slot2DualSim.getPhone(simPos);
	}

	@Override
	public final Object getSmsManagerStub(int simPos) {
		return Slot2DualSim.getSmsInterfaceBySlot(simPos);
	}

	/**
	 * Built once and never rebuilt: an entry left null, as getSystemService returns for an unknown
	 * name, or left unfilled after an exception, stays that way.
	 */
	private Object[] getTelephonyServices() {
		try {
			if (null == telephonyServices) {
				telephonyServices = new Object[2];
				telephonyServices[0] = DualSimUtils.appContext.getSystemService("phone");
				telephonyServices[1] = DualSimUtils.appContext.getSystemService("phone2");
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return telephonyServices;
	}

	@Override
	public final boolean directCall(Context context, String number, int simPos) {
		boolean result = true;

		Intent intent = new Intent(Intent.ACTION_CALL,
				Uri.fromParts("tel", number, null));
		if (simPos != 0) {
			// Any nonzero simPos, negative ones included, selects the second card.
			intent.putExtra("android.phone.extra.slot2", true);
		} else {
			intent.putExtra("android.phone.extra.slot2", false);
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	@Override
	public final int getPriority() {
		return 8;
	}

	@Override
	public final String getImsi(int simPos, Context ctx) {
		String ret = null;
		Object sim_manager = getTelephonyManager(simPos);
		try {
			// The manager is already per slot, so getSubscriberId takes no argument.
			ret = (String) Reflect.invokeNoArg(sim_manager, "getSubscriberId");
		} catch (Throwable t) {
			t.printStackTrace();
		}

		return ret;
	}

	private static com.android.internal.telephony.ITelephony getPhone(int simPos) {
		com.android.internal.telephony.ITelephony phone = null;
		// Slot 0 comes from DualSimUtils.getTelephony(); only 1 reaches "phone2", and any other
		// value gives null.
		if (0 == simPos) {
			phone = DualSimUtils.getTelephony();
		} else if (1 == simPos) {
			try {
				phone = com.android.internal.telephony.ITelephony.Stub
						.asInterface(ServiceManagerProxy.getService("phone2"));
			} catch (Exception e) {}
		}
		return phone;
	}

	@Override
	protected final Object getTelephonyManager(int simPos) {
		Object result = null;
		Object[] services = getTelephonyServices();
		if (services != null) {
			// services[1] for positive simPos, otherwise services[0].
			result = simPos > 0 ? services[1] : services[0];
		}
		return result;
	}

	private static ISms getSmsInterfaceBySlot(int simPos) {
		ISms manager = null;
		// Values of 0 or below, such as -1, map to "isms".
		final String serviceName = (simPos <= 0) ? "isms" : "isms2";

		try {
			android.os.IBinder stubObj = ServiceManagerProxy.getService(serviceName);

			manager = com.android.internal.telephony.ISms.Stub
					.asInterface(stubObj);
		} catch (Exception e) {}

		return manager;
	}

	private Object[] telephonyServices;

	@Override
	protected final void initDefaults() {
		// The call log uses "sim_id" and messages "slot", both storing "1" for slot 0 and "2" for
		// slot 1.
		callLogExtraField = "sim_id";
		msgExtraField = mmsExtraField = "slot";

		msgNetwork1 = mmsNetwork1 = callNetwork1 = "1";
		msgNetwork2 = mmsNetwork2 = callNetwork2 = "2";
	}

	@Override
	public final boolean isSimReady(int simPos) {
		boolean result = false;

		Object telephonyManager = getTelephonyManager(simPos);
		try {
			// Any failure, including a null manager or null state, prints its trace and leaves
			// false.
			int state = (Integer) Reflect.invokeNoArg(telephonyManager, "getSimState");
			result = TelephonyManager.SIM_STATE_READY == state;
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return result;
	}
}
