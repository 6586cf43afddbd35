/*
 * Implements AbsDualSim on the standard "phone" TelephonyManager, calling its slot-aware methods
 * through reflection. An ITelephony proxy from "phone" is cached in a field, while an ISms proxy
 * from "isms" is looked up on every call. create keeps the base handler only when
 * getSubscriberId(int) exists. directCall and initDefaults both match a lowercased device model to
 * pick device-specific intents or call-log values.
 */
package com.zenvenex.sim;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.android.internal.telephony.ISms;
import com.zenvenex.commons.DualSimUtils;
import com.zenvenex.commons.Reflect;
import com.zenvenex.commons.ServiceManagerProxy;

public final class PhoneSimAccess extends AbsDualSim {

	/**
	 * Looked up from the "phone" service on first use and shared by both slots.
	 */
	private com.android.internal.telephony.ITelephony telephony;
	private Object telephonyManager = null;

	@Override
	protected final Object getTelephonyStub(int slotPos) {
		return getITelephony();
	}

	@Override
	protected final Object getSmsManagerStub(int slotPos) {
		// The slot is ignored; each call returns a fresh ISms proxy.
		return getISms();
	}

	@Override
	public final SimCallHandler create(Context paramContext,
			final boolean isSlot1) {
		SimCallHandler simManager = super.create(paramContext, isSlot1);
		if (simManager != null) {
			try {
				// Compiles to nothing, but makes the NoSuchMethodException catch legal.
				if (false) throw (NoSuchMethodException) null;
				// probe that the manager offers getSubscriberId(int)
				Object tm = getTelephonyManager(0);
				Reflect.dumpMethods(tm);
				Object imsi = Reflect.invokeMethod(tm, "getSubscriberId", new Object[] { 0 });
			} catch (NoSuchMethodException e) {
				// Only a missing getSubscriberId(int) rejects this implementation.
				simManager = null;
			} catch (Throwable e) {
			}
		}

		return simManager;
	}

	@Override
	public final boolean directCall(Context context, String number,
			final int simSlotPos) {
		// Lowercasing makes the model match case-insensitive, so "U8661" matches "u8661".
		final String lDeviceModel = DualSimUtils.getModel().toLowerCase();
		Intent localIntent = new Intent("android.intent.action.CALL",
				Uri.fromParts("tel", number, null));

		// On these models, with more than one SIM available, a DIAL intent aimed at
		// DialtactsActivity replaces CALL, so the dialer opens with the number instead of placing
		// the call.
		if (((lDeviceModel.indexOf("u8661") >= 0) || (lDeviceModel.indexOf("y210-0010") >= 0))
				&& (getAvailableSimCount() > 1)) {
			localIntent = new Intent("android.intent.action.DIAL",
					Uri.fromParts("tel", number, null));
			localIntent.setClassName("com.android.contacts",
					"com.android.contacts.DialtactsActivity");
		}

		// The slot index goes under capitalized "Subscription" for both intent kinds.
		localIntent.putExtra("Subscription", simSlotPos);
		localIntent.putExtra("Bluetooth", "true");


		localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		boolean rVal = true;
		try {
			// Launch failures are reported as false.
			context.startActivity(localIntent);
		} catch (Throwable localThrowable1) {
			rVal = false;
		}

		return rVal;
	}

	@Override
	public final int getPriority() {
		return 23;
	}

	@Override
	public final String getImsi(final int simSlotPos, final Context context) {
		Object tm = getTelephonyManager(simSlotPos);
		try {
			// Any reflective failure gives null.
			return (String) Reflect.invokeMethod(tm, "getSubscriberId",
					new Object[] { simSlotPos });
		} catch (Throwable t) {
		}

		return null;
	}

	private com.android.internal.telephony.ITelephony getITelephony() {
		if (this.telephony == null) {
			try {
				this.telephony = com.android.internal.telephony.ITelephony.Stub
						.asInterface(ServiceManagerProxy.getService("phone"));
			} catch (Exception e) {
			}
		}

		return this.telephony;
	}

	@Override
	protected final Object getTelephonyManager(int aSubID) {
		try {
			// aSubID is ignored; the cached "phone" service serves every slot.
			if (telephonyManager == null) {
				telephonyManager = DualSimUtils.appContext
						.getSystemService("phone");
			}
		} catch (Throwable t) {
		}

		return this.telephonyManager;
	}

	@Override
	public final String getSimOperator(int slot) {
		Object tm = getTelephonyManager(slot);

		try {
			// If the slot-aware call throws an Exception, the base implementation is used.
			return (String) Reflect.invokeMethod(tm, "getSimOperator",
					new Object[] { slot });
		} catch (final Exception localException) {
			return super.getSimOperator(slot);
		}
	}

	private ISms getISms() {
		try {
			// Any Throwable while binding yields null.
			return com.android.internal.telephony.ISms.Stub.asInterface(ServiceManagerProxy.getService("isms"));
		} catch (Exception localException) {
		} catch (Throwable t) {
		}

		return null;
	}

	@Override
	protected final void initDefaults() {
		// Every record kind defaults to 0-based values "0"/"1".
		this.callLogExtraField = "subscription";
		this.msgExtraField = "sub_id";
		this.mmsExtraField = "sub_id";

		this.msgNetwork1 = "0";
		this.mmsNetwork1 = "0";
		this.callNetwork1 = "0";
		
		this.msgNetwork2 = "1";
		this.mmsNetwork2 = "1";
		this.callNetwork2 = "1";

		final String lDeviceModel = DualSimUtils.getModel().toLowerCase();

		// For an "s8600" model, calls use "1" for SIM 1 and "4" for SIM 2, while messages keep
		// "0"/"1".
		if (lDeviceModel.indexOf("s8600") >= 0) {
			this.callNetwork1 = "1";
			this.callNetwork2 = "4";
		} 
	}

	@Override
	public final boolean isSimReady(int simPos) {
		boolean ret = false;
		try {
			Object tm = getTelephonyManager(simPos);
			// A null state throws NullPointerException at the comparison, which is caught, leaving
			// false.
			Integer state = (Integer) Reflect.invokeMethod(tm, "getSimState",
					new Object[] { simPos });

			ret = state == 5;

		} catch (Exception localException) {
			localException.printStackTrace();
		}

		return ret;
	}
}
