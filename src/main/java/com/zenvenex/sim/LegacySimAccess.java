/*
 * Adapts AbsDualSim to devices whose single "phone" TelephonyManager takes a slot number, calling
 * slot-aware methods such as getSubscriberId(int) and getSimState(int) through reflection. create
 * keeps the base handler only when that reflective probe finds the method. The telephony manager,
 * ITelephony proxy and SMS manager are each looked up on first use, cached in a field and shared
 * by both slots. initDefaults picks the call-log, message and MMS extra fields and their per-SIM
 * values, with a fallback chosen by a call-log column check.
 */
package com.zenvenex.sim;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.CallLog;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.zenvenex.commons.CursorUtils;
import com.zenvenex.commons.DualSimUtils;
import com.zenvenex.commons.Reflect;
import com.zenvenex.commons.ServiceManagerProxy;

public final class LegacySimAccess extends AbsDualSim {
	/**
	 * Filled by getSmsManagerStub; stays null after a failed or null lookup, so the next call
	 * tries again.
	 */
	private Object smsManager = null;
	private Object telephonyManager = null;
	private com.android.internal.telephony.ITelephony telephony = null;

	@Override
	protected final Object getTelephonyStub(final int slotPos) {
		return getITelephony();
	}

	@Override
	public final SimCallHandler create(final Context paramContext,
			final boolean isSlot1) {
		SimCallHandler simHandler = super.create(paramContext, isSlot1);
		if (simHandler != null) {
			try {
				// Compiles to nothing, but lets the checked NoSuchMethodException be named in the
				// catch below.
				if (false) throw (NoSuchMethodException) null;
				// probe that the manager offers getSubscriberId(int)
				Object tm = getTelephonyManager(0);
				Object imsi = Reflect.invokeMethod(tm, "getSubscriberId", new Object[] { 0 });
			} catch (NoSuchMethodException e) {
				// Only a missing method drops the handler; any other Throwable is swallowed and
				// the handler is kept.
				simHandler = null;
			} catch (Throwable e) {
			}
		}

		return simHandler;
	}

	@Override
	public final boolean directCall(final Context context,
			final String paramString, final int slot) {
		boolean result = true;
		Intent localIntent = new Intent("android.intent.action.CALL",
				Uri.fromParts("tel", paramString, null));
		// The same slot index goes under three key spellings, so for slot 1 "Subscription",
		// "subscription" and "Sub_ID" all carry 1.
		localIntent.putExtra("Subscription", slot);
		localIntent.putExtra("subscription", slot);
		localIntent.putExtra("Sub_ID", slot);
		localIntent.putExtra("Bluetooth", "true");
		

		localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// Any failure to start the activity turns into a false result instead of propagating.
		try {
			context.startActivity(localIntent);
		} catch (Throwable e) {
			result = false;
		}

		return result;
	}

	@Override
	public final int getPriority() {
		return 24;
	}

	@Override
	public final String getImsi(final int simSlotPos, final Context context) {
		Object tm = getTelephonyManager(simSlotPos);
		try {
			// The slot index is the int argument; a missing method, a null manager or a wrong
			// return type all give null.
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
				 // The field stays null, so a later call repeats the lookup.
				 e.printStackTrace();
			}
		}

		return this.telephony;
	}

	@Override
	protected final Object getTelephonyManager(int aSubID) {
		// aSubID is ignored; one "phone" system service is cached and used for both slots.
		if (telephonyManager == null) {
			try {
				telephonyManager = (TelephonyManager) DualSimUtils
						.appContext.getSystemService("phone");
			} catch (Throwable t) {
			}
		}

		return telephonyManager;
	}

	@Override
	protected final Object getSmsManagerStub(int paramInt) {
		Object localObject = null;
		try {
			if (smsManager == null) {
				// On SDK 14 and later the reflective MSimSmsManager is cached and returned at
				// once; older versions use the platform SmsManager. An exception returns null and
				// leaves the cache empty.
				if (DualSimUtils.getSdkVersion() >= 14) {
					smsManager = Reflect.invokeStaticMethodWithTypes("android.telephony.MSimSmsManager",
							"getDefault", (Object[])null, (Class[])null);
					return smsManager;
				} else {
					smsManager = SmsManager.getDefault();
				}
			}
			localObject = smsManager;
		} catch (Exception e) {
		}

		return localObject;
	}

	@Override
	protected final void initDefaults() {
		// Calls default to "simtype" with 1-based values "1"/"2", while messages and MMS use
		// "sub_id" with "0"/"1".
		this.callLogExtraField = "simtype";
		this.msgExtraField = "sub_id";
		this.mmsExtraField = "sub_id";
		
		this.callNetwork1 = "1";
		this.callNetwork2 = "2";

		this.msgNetwork1 = "0";
		this.mmsNetwork1 = "0";
		this.msgNetwork2 = "1";
		this.mmsNetwork2 = "1";

		Context context = DualSimUtils.appContext;
		Uri callLogUri = CallLog.Calls.CONTENT_URI;
		String simType = "simtype";
		// When the call log has no "simtype" column, the call log switches to the "sub_id" field
		// with 0-based networks "0" and "1".
		final int has = CursorUtils.hasColumn(context, callLogUri, simType);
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
				int simState = (Integer) Reflect.invokeMethod(tm, "getSimState",
						new Object[] { simPos }); 
				// 5 is TelephonyManager.SIM_STATE_READY; a null manager or failed reflective call
				// gives false.
				return simState == 5;
			} catch (Throwable t) {
			}
		}

		return false;
	}
}
