/*
 * Adapts the dual-SIM base class to devices that offer MSimTelephonyManager, MSimSmsManager and
 * the "phone_msim" service, all reached through reflection or the service manager. There is one
 * shared manager object, and each per-slot query passes the slot index to it as an argument.
 * Failed reflective calls are caught, so callers get an empty string, null or false instead of an
 * exception. initDefaults sets the field names and the slot values 0 and 1 that the base class
 * uses for messages, MMS and call logs.
 */
package com.zenvenex.sim;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.msim.ITelephonyMSim;
import com.zenvenex.commons.DualSimUtils;
import com.zenvenex.commons.LogFile;
import com.zenvenex.commons.Reflect;
import com.zenvenex.commons.ServiceManagerProxy;

/**
 * <b>双卡</b><br>
 * <b>android.telephony.MSimTelephonyManager</b> / <b>android.telephony.MSimSmsManager</b> / <b>phone_msim</b><br>
 */
public final class IccCardProvider extends AbsDualSim {

	@Override
	protected final Object getTelephonyStub(int simSlot) {

		return getMsimService();
	}

	@Override
	public final SimCallHandler create(Context ctx, boolean tryInit) {
		return super.create(ctx, tryInit);
	}

	@Override
	public final boolean directCall(Context context, String phoneNumber, int simSlot) {
		boolean ret = false;
		final Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", phoneNumber, null));
		String phoneModel = DualSimUtils.getModel();
		// If the model name contains "i8552" in any letter case, simId is added only when at least
		// two SIMs are available. Every other model always gets the simId extra.
		if (phoneModel.toLowerCase().indexOf("i8552") >= 0) {
			if (getAvailableSimCount() < 2) {
				// i8552 with fewer than two cards: no simId extra
			} else {
				intent.putExtra("simId", simSlot);
			}
		} else {
			intent.putExtra("simId", simSlot);
		}

		// NEW_TASK is needed because the caller may pass a non-Activity context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			// Any exception from startActivity makes the method return false, for example when
			// nothing handles the intent or the call permission is denied.
			context.startActivity(intent);
			ret = true;
		} catch (Exception e) {
			ret = false;
		}
		return ret;
	}

	@Override
	public final int getPriority() {
		return 46;
	}

	@Override
	public final String getImsi(int simSlot, Context oContext) {
		Object simTelMSim = getTelephonyManager(simSlot);
		String imsi = "";
		try {
			// If a slot has no card, the method returns "" and never asks for the subscriber id. A
			// failed call, including unboxing a null result, also leaves "".
			boolean iscard = (Boolean) Reflect.invokeMethod(simTelMSim, "hasIccCard", new Object[] { simSlot });
			imsi = iscard ? (String) Reflect.invokeMethod(simTelMSim, "getSubscriberId", new Object[] { simSlot }) : "";
		} catch (Exception e) {
		}

		return imsi;
	}

	/**
	 * com.android.internal.telephony.phone_msim
	 */
	private static ITelephonyMSim getMsimService() {
		ITelephonyMSim telephonyMSim = null;
		try {
			telephonyMSim = ITelephonyMSim.Stub.asInterface(ServiceManagerProxy.getService("phone_msim"));
		} catch (Exception ex) {
		}
		return telephonyMSim;
	}

	private Object smsManager = null;
	private Object telephonyManager = null;

	@Override
	protected final Object getTelephonyManager(int simSlot) {
		try {
			// The manager is looked up again on every call and is not reused. On failure the
			// previously stored value, which may be null, is returned.
			telephonyManager = Reflect.invokeStaticMethodWithTypes("android.telephony.MSimTelephonyManager", "getDefault", (Object[]) null,
					(Class[]) null);
			return telephonyManager;
		} catch (Exception ex) {
			LogFile.reset();
			return telephonyManager;
		}
	}

	@Override
	public final String getSimOperator(int simSlot) {
		Object mMSimTM = getTelephonyManager(simSlot);
		String simOperator = null;
		try {
			// If the reflective call throws, the base class lookup is used instead. A null
			// returned by reflection is passed through unchanged.
			simOperator = (String) Reflect.invokeMethod(mMSimTM, "getSimOperator", new Object[] { simSlot });
		} catch (Exception ee) {
			simOperator = super.getSimOperator(simSlot);
		}
		return simOperator;
	}

	@Override
	protected final Object getSmsManagerStub(int simSlot) {

		try {
			// The SMS manager is resolved once and then kept. A failed lookup leaves null, so the
			// next call tries again.
			if (smsManager == null) {
				smsManager = Reflect.invokeStaticMethodWithTypes("android.telephony.MSimSmsManager", "getDefault",
						(Object[]) null, (Class[]) null);
			}
		} catch (Exception ex) {

		}
		return smsManager;
	}

	@Override
	protected final void initDefaults() {
		msgExtraField = "sim_id";
		mmsExtraField = "sim_id";
		callLogExtraField = "sim_id";

		// Slot 0 maps to "0" and slot 1 to "1" for messages, MMS and calls.
		msgNetwork1 = "0";
		mmsNetwork1 = "0";
		callNetwork1 = "0";
		msgNetwork2 = "1";
		mmsNetwork2 = "1";
		callNetwork2 = "1";
	}

	@Override
	public final boolean isSimReady(int simSlot) {
		Object simTelMSim;
		boolean ret = false;
		try {
			simTelMSim = getTelephonyManager(simSlot);
			if (simTelMSim != null) {
				Object iscard = Reflect.invokeMethod(simTelMSim, "hasIccCard", new Object[] { simSlot });
				// A slot without a card returns false before getSimState is queried.
				ret = (Boolean) iscard;
				if (!ret) {
					return false;
				}
				// The slot counts as ready only when getSimState equals SIM_STATE_READY. States
				// such as PIN required give false.
				ret = (Integer) Reflect.invokeMethod(simTelMSim, "getSimState", new Object[] { simSlot }) == TelephonyManager.SIM_STATE_READY;
			}
		} catch (Exception e) {
			// A failed state query leaves the slot not ready, even with a card.
			ret = false;
			LogFile.reset();
		}
		return ret;
	}

}
