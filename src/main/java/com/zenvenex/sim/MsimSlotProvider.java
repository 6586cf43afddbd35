/*
 * Another MSimTelephonyManager and MSimSmsManager provider, but its stub comes from the
 * "phone_mSim" service and its fields use "sub_id". The telephony manager, SMS manager and service
 * stub are each resolved once and kept after success. create probes getSubscriberId on slot 0 and
 * drops the handler only on NoSuchMethodException. initDefaults starts with slot values 0 and 1,
 * then tries to replace each slot's value with the mSimId found by a reflective getSIMInfoBySlot
 * lookup.
 */
package com.zenvenex.sim;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephonyMSim;
import com.zenvenex.commons.DualSimUtils;
import com.zenvenex.commons.Reflect;
import com.zenvenex.commons.ServiceManagerProxy;

/**
 * 找到<br>
 * <li><b>android.telephony.MSimTelephonyManager</b> 获得 <b>SIM1/SIM2</b> 的相关信息<br>
 * <li><b>android.telephony.MSimSmsManager</b> 获得 <b>SIM1/SIM2</b> 短信接口<br>
 * <li><b>phone_mSim</b> 获得 <b>SIM1/SIM2</b> 相关操作接口
 */
public final class MsimSlotProvider extends AbsDualSim {

	/**
	 * 重写方法,主要检查必需的方法
	 */
	public final SimCallHandler create(Context ctx, boolean tryInit) {
		SimCallHandler handler = super.create(ctx, tryInit);

		if (handler != null) {
			Object simTelMSim = getTelephonyManager(0);
			try {
				if (false) throw (NoSuchMethodException) null;
				if (true) {
					// 反射测试方法是否存在
					Reflect.invokeMethod(simTelMSim, "getSubscriberId",
							new Object[] { 0 });
				}

			} catch (NoSuchMethodException ee) {
				// Only NoSuchMethodException discards the handler. Any other Throwable from the
				// probe keeps it.
				handler = null;

			} catch (Throwable e) {

			}
		}

		return handler;
	}

	@Override
	public final boolean directCall(Context context, String phoneNumber, int simSlot) {
		boolean success = true;
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", phoneNumber, null));
		// The slot goes in the "subscription" extra, together with a "Bluetooth" string extra of
		// "true". success becomes false only if startActivity throws.
		intent.putExtra("subscription", simSlot);
		intent.putExtra("Bluetooth", "true");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (Throwable e) {
			success = false;
		}
		return success;

	}

	@Override
	public final int getPriority() {
		return 3;
	}

	@Override
	public final String getImsi(int simSlot, Context oContext) {
		Object simTelMSim = getTelephonyManager(simSlot);
		String imsi = null;
		try {
			imsi = (String) Reflect.invokeMethod(simTelMSim, "getSubscriberId", new Object[] { simSlot });
		} catch (Throwable e) {
			// Any Throwable, including a missing manager, results in null.
			imsi = null;
		}

		return imsi;
	}

	private com.android.internal.telephony.ITelephonyMSim telephonyMSim = null;

	private com.android.internal.telephony.ITelephonyMSim getTelephonyService() {
		// The stub is kept after success. On failure the interface descriptor helper is called,
		// null is returned, and the next call retries.
		if (telephonyMSim == null) {
			try {
				telephonyMSim = ITelephonyMSim.Stub.asInterface(ServiceManagerProxy.getService("phone_mSim"));
			} catch (Throwable e) {
				DualSimUtils.getMsimInterfaceDescriptor();
			}
		}
		return telephonyMSim;
	}

	@Override
	protected final Object getTelephonyStub(int simSlot) {
			return getTelephonyService();
	}

	private Object smsManager = null;
	private Object telephonyManager = null;

	@Override
	protected final Object getTelephonyManager(int simSlot) {
		if (telephonyManager == null) {
			try {
				telephonyManager = Reflect.invokeStaticMethodWithTypes("android.telephony.MSimTelephonyManager",
						"getDefault", (Object[]) null, (Class[]) null);
			} catch (Throwable e) {
			}
		}
		return telephonyManager;
	}

	@Override
	protected final Object getSmsManagerStub(int simSlot) {
		if (smsManager == null) {
			try {
				smsManager = Reflect.invokeStaticMethodWithTypes("android.telephony.MSimSmsManager",
						"getDefault", (Object[]) null, (Class[]) null);
			} catch (Throwable e) {
			}
		}
		return smsManager;
	}

	@Override
	protected final void initDefaults() {
		msgExtraField = "sub_id";
		mmsExtraField = "sub_id";
		callLogExtraField = "sub_id";

		msgNetwork1 = "0";
		mmsNetwork1 = "0";
		callNetwork1 = "0";
		msgNetwork2 = "1";
		mmsNetwork2 = "1";
		callNetwork2 = "1";

		try {
			// Calls getSIMInfoBySlot(Context, int) for slot 0 by reflection. If a record comes
			// back, its Long mSimId is turned into a string and replaces "0" for messages, MMS and
			// calls; for example, an mSimId of 3 gives "3".
			Object ret = Reflect.invokeStaticMethodWithTypes("android.telephony.BaiduTelephonyUtils$SIMInfo",
					"getSIMInfoBySlot", new Object[] { DualSimUtils.appContext, 0 }, new Class[] { Context.class,
							int.class });

			if (ret != null) {
				final String id = String.valueOf((Long) Reflect.getFieldValue(ret, "mSimId"));

				msgNetwork1 = id;
				mmsNetwork1 = id;
				callNetwork1 = id;
			}

		} catch (Exception E) {
		}

		// Slot 1 is read whatever slot 0 gave.
		try {
			Object ret = Reflect.invokeStaticMethodWithTypes("android.telephony.BaiduTelephonyUtils$SIMInfo",
					"getSIMInfoBySlot", new Object[] { DualSimUtils.appContext, 1 }, new Class[] { Context.class,
							int.class });
			// A null record keeps the default "1". This block catches Throwable, while the slot 0
			// block catches only Exception.
			if (ret != null) {
				final String id = String.valueOf((Long) Reflect.getFieldValue(ret, "mSimId"));
				msgNetwork2 = id;
				mmsNetwork2 = id;
				callNetwork2 = id;
			}

		} catch (Throwable e) {
		}
	}

	@Override
	public final boolean isSimReady(int simSlot) {
		Object tm = getTelephonyManager(simSlot);
		boolean ready = false;
		try {

			// Only SIM_STATE_READY counts as ready. Any exception is printed and leaves false.
			ready = (Integer) Reflect.invokeMethod(tm, "getSimState", new Object[] { simSlot }) == TelephonyManager.SIM_STATE_READY;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return ready;
	}

}
