/*
 * Implements AbsDualSim over reflective MSimTelephonyManager and MSimSmsManager singletons, each
 * cached after its first non-null getDefault result. An ITelephonyMSim proxy comes from the
 * "phone_msim" service, and the slot index is passed into every reflective call. create accepts
 * this implementation only when getSubscriberId(int) exists. getSimOperator tries the manager's
 * slot-aware method before the base class. Call-log values start 1-based under "simtype" and
 * switch to 0-based "sub_id" after a call-log column check.
 */
package com.zenvenex.sim;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.CallLog;

import com.zenvenex.commons.CursorUtils;
import com.zenvenex.commons.DualSimUtils;
import com.zenvenex.commons.Reflect;
import com.zenvenex.commons.ServiceManagerProxy;

public final class MsimTypeSimAccess extends AbsDualSim {
	/**
	 * Cached on first success and shared by both slots; null triggers another lookup on the next
	 * call.
	 */
	private Object msimSmsManager = null;
	private Object msimTelephonyManager = null;
	private com.android.internal.telephony.ITelephonyMSim msimTelephony = null;
	@Override
	protected final Object getTelephonyStub(int slotPos) {
		// slotPos is ignored; one proxy serves both SIMs.
		return getMsimTelephony();
	}

	@Override
	public final SimCallHandler create(Context paramContext,
			final boolean isSlot1) {
		
		SimCallHandler simManager = super.create(paramContext, isSlot1);
		
		if (simManager != null) {
			try {
				// Compiles to nothing, but lets the checked NoSuchMethodException appear in the
				// catch.
				if (false) throw (NoSuchMethodException) null;
				// probe that the manager offers getSubscriberId(int)
				Object tm = getTelephonyManager(0);
				Object imsi = Reflect.invokeMethod(tm, "getSubscriberId", new Object[] { 0 });	
			} catch (NoSuchMethodException  e) {
				// A missing method rejects this implementation; any other Throwable keeps the
				// handler.
				simManager = null;
			} catch (Throwable e) {
			}
		}

		return simManager;
	}

	@Override
	public final boolean directCall(Context context, String paramString,
			final int simSlotPos) {
		boolean result = true;
		Intent localIntent = new Intent("android.intent.action.CALL",
				Uri.fromParts("tel", paramString, null));
		// The slot index goes under "subscription", alongside a "Bluetooth" string extra.
		localIntent.putExtra("subscription", simSlotPos);
		localIntent.putExtra("Bluetooth", "true");

		localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try {
			context.startActivity(localIntent);
		} catch (Throwable localThrowable2) {
			// Any failure to launch is reported as false.
			result = false;
		}

		return result;
	}

	@Override
	public final int getPriority() {
		return 26;
	}

	@Override
	public final String getImsi(final int simSlotPos, final Context context) {
		Object tm = getTelephonyManager(simSlotPos);
		try {
			// Reflective getSubscriberId(int); any failure yields null.
			return (String) Reflect.invokeMethod(tm, "getSubscriberId",
					new Object[] { simSlotPos });
		} catch (Throwable t) {
		}

		return null;
	}

	private com.android.internal.telephony.ITelephonyMSim getMsimTelephony() {
		try {
			// The null check is inside the try, so a failed lookup leaves the field null and is
			// retried later.
			if (msimTelephony == null) {
				msimTelephony = com.android.internal.telephony.ITelephonyMSim.Stub
						.asInterface(ServiceManagerProxy.getService("phone_msim"));
			}
		} catch (Throwable t) {
			Object[] arrayOfObject1 = new Object[4];
			arrayOfObject1[0] = this.tag;
			arrayOfObject1[1] = "getITelephonyMSim path=";
			arrayOfObject1[2] = DualSimUtils.getMsimInterfaceDescriptor();
			arrayOfObject1[3] = t;
		}
		return msimTelephony;
	}

	@Override
	protected final Object getTelephonyManager(int aSubID) {
		try {
			if (msimTelephonyManager == null) {
				// aSubID is ignored; the same singleton answers for every slot.
				msimTelephonyManager = Reflect.invokeStaticMethodWithTypes(
						"android.telephony.MSimTelephonyManager", "getDefault", (Object[])null,
						(Class[])null);
			}
		} catch (Throwable t) {
		}
		return msimTelephonyManager;
	}

	@Override
	public final String getSimOperator(int slot) {
		Object tm = getTelephonyManager(slot);

		try {
			// If the reflective call throws an Exception, the base implementation's result is used
			// instead.
			return (String) Reflect.invokeMethod(tm, "getSimOperator",
					new Object[] { slot });
			
		} catch (final Exception e) {
			return super.getSimOperator(slot);
		}
	}

	@Override
	protected final Object getSmsManagerStub(int paramInt) {
		// The lookup is retried on each call until it returns non-null; failures return null.
		if (this.msimSmsManager == null) {
			try {
				this.msimSmsManager = Reflect.invokeStaticMethodWithTypes("android.telephony.MSimSmsManager",
								"getDefault", (Object[])null, (Class[])null);
			} catch (Throwable t2) {
			}
		}
		return msimSmsManager;
	}

	@Override
	protected final void initDefaults() {
		// For example, SIM 2 calls match "2" under "simtype", while SIM 2 messages match "1" under
		// "sub_id".
		this.callLogExtraField = "simtype";
		this.msgExtraField = "sub_id";
		this.mmsExtraField = "sub_id";
		
		this.callNetwork1 = "1"; 
		this.callNetwork2 = "2";
		
		this.msgNetwork1 = "0";
		this.mmsNetwork1 = "0";
		this.msgNetwork2 = "1";
		this.mmsNetwork2 = "1";

		int has = CursorUtils.hasColumn(DualSimUtils.appContext,
				CallLog.Calls.CONTENT_URI, "simtype");

		// When the call log has no "simtype" column, call-log filtering uses "sub_id" with 0-based
		// networks "0" and "1".
		if (has != 0) {
			this.callLogExtraField = "sub_id";
			this.callNetwork1 = "0";
			this.callNetwork2 = "1";
		}
	}

	@Override
	public final boolean isSimReady(final int simPos) {
		Object tm = getTelephonyManager(simPos);
		if (tm != null) {
			try {
				int simState = (Integer) Reflect.invokeMethod(tm, "getSimState", new Object[] { simPos });

				// 5 is TelephonyManager.SIM_STATE_READY; a missing manager or failed call gives
				// false.
				return simState == 5;

			} catch (Throwable t) {
			}
		}
		return false;
	}
}
