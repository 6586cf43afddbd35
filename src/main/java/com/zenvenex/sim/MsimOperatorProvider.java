/*
 * Uses the same MSimTelephonyManager, MSimSmsManager and "phone_msim" path, passing the slot index
 * as an argument to one shared manager. Unlike a provider that looks the manager up each time,
 * this one keeps the telephony and SMS managers after the first successful lookup. create probes
 * getSubscriberId on slot 0 and returns null when that probe fails, so a device without the method
 * gets no handler. Reflective failures are caught and end with null or false.
 */
package com.zenvenex.sim;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephonyMSim;
import com.zenvenex.commons.LogFile;
import com.zenvenex.commons.Reflect;
import com.zenvenex.commons.ServiceManagerProxy;

/**
 * <li>MSimTelephonyManager</li>
 * <li>MSimSmsManager</li>
 * <li>com.android.internal.telephony phone_msim</li>
 */
public final class MsimOperatorProvider extends AbsDualSim {

	@Override
	protected final Object getTelephonyStub(int simSlot) {
		return getTelephonyService();
	}

	@Override
	public final SimCallHandler create(Context ctx, boolean tryInit) {
		SimCallHandler handler = super.create(ctx, tryInit);

		if (handler != null) {
			// The probe uses slot 0. Any Exception or NoSuchMethodError from it discards the
			// handler the base class built.
			Object simTelMSim = getTelephonyManager(0);
			try {
				if (true) {
					// 反射测试方法是否存在
					Reflect.invokeMethod(simTelMSim, "getSubscriberId", new Object[] { 0 });
				}

			} catch (Exception ee) {
				return null;
			} catch (NoSuchMethodError ee) {
				return null;
			}
		}

		return handler;
	}

	@Override
	public final boolean directCall(Context context, String phoneNumber, int simSlot) {
		boolean ret = false;
		final Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", phoneNumber, null));
		// The slot index is always sent as the "simId" extra. Catching Throwable turns errors as
		// well as exceptions into false.
		intent.putExtra("simId", simSlot);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
			ret = true;
		} catch (Throwable e) {
			ret = false;
		}
		return ret;
	}

	@Override
	public final int getPriority() {
		return 44;
	}

	@Override
	public final String getImsi(int simSlot, Context oContext) {
		Object simTelMSim = getTelephonyManager(simSlot);
		String imsi = null;
		try {
			// Returns null on failure. There is no hasIccCard check, so an empty slot returns
			// whatever getSubscriberId gives.
			imsi = (String) Reflect.invokeMethod(simTelMSim, "getSubscriberId", new Object[] { simSlot });
		} catch (Exception e) {
			LogFile.reset();
			imsi = null;
		}
		return imsi;
	}

	private com.android.internal.telephony.ITelephonyMSim getTelephonyService() {
		com.android.internal.telephony.ITelephonyMSim telephonyMSim = null;
		try {
			telephonyMSim = ITelephonyMSim.Stub.asInterface(ServiceManagerProxy.getService("phone_msim"));
		} catch (Exception ex) {
			LogFile.reset();
		}
		return telephonyMSim;
	}

	private Object smsManager = null;
	private Object telephonyManager = null;

	@Override
	protected final Object getTelephonyManager(int simSlot) {
		try {
			// The result is kept after the first success. A failure leaves null, and the next call
			// retries.
			if (telephonyManager == null) {
				telephonyManager = Reflect.invokeStaticMethodWithTypes("android.telephony.MSimTelephonyManager", "getDefault", (Object[]) null,
						(Class[]) null);
			}
		} catch (Exception ex) {

			LogFile.reset();
		}
		return telephonyManager;
	}

	@Override
	public final String getSimOperator(int simSlot) {
		Object mMSimTM = getTelephonyManager(simSlot);
		String simOperator = null;
		try {
			// If the reflective call throws, the base class lookup is used instead.
			simOperator = (String) Reflect.invokeMethod(mMSimTM, "getSimOperator", new Object[] { simSlot });
		} catch (Exception ee) {
			simOperator = super.getSimOperator(simSlot);
		}
		return simOperator;
	}

	@Override
	protected final Object getSmsManagerStub(int simSlot) {

		try {
			if (smsManager == null) {
				smsManager = Reflect.invokeStaticMethodWithTypes("android.telephony.MSimSmsManager", "getDefault",
						(Object[]) null, (Class[]) null);
			}
		} catch (Exception e) {

			LogFile.reset();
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
		Object tm = getTelephonyManager(simSlot);
		boolean ret = false;
		try {
			if (tm != null) {
				// Only getSimState is checked. A null manager or any exception leaves false.
				ret = (Integer) Reflect.invokeMethod(tm, "getSimState", new Object[] { simSlot }) == TelephonyManager.SIM_STATE_READY;
			}
		} catch (Exception e) {

			LogFile.reset();
		}
		return ret;
	}
}
