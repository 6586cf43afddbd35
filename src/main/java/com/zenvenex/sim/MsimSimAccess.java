/*
 * Implements AbsDualSim for multi-SIM builds that expose MSimTelephonyManager and MSimSmsManager.
 * Both are reached through a reflective static getDefault call, and the slot index is passed to
 * each reflective method. The ITelephonyMSim proxy comes from the "phone_msim" service, and all
 * three service objects are cached in fields on first success. create keeps the base handler only
 * when getSubscriberId(int) exists. All three record kinds use 0-based values, and the call-log
 * field falls back from "subscription" to "sub_id".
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

public final class MsimSimAccess extends AbsDualSim {
	/**
	 * Both managers are fetched once by reflection and shared by every slot; null means not yet
	 * found, so lookups retry.
	 */
	private Object msimSmsManager = null;
	private Object msimTelephonyManager = null;
	@Override
	protected final Object getTelephonyStub(int slotPos) {
		return getITelephony();
	}
	private com.android.internal.telephony.msim.ITelephonyMSim telephonyInterface;

	@Override
	public final SimCallHandler create(Context paramContext,
			final boolean isSlot1) {
		SimCallHandler simManager = super.create(paramContext, isSlot1);
		if (simManager != null) {
			try {
				// Compiles to nothing, but allows the checked NoSuchMethodException to be caught
				// below.
				if (false) throw (NoSuchMethodException) null;
				// probe that the manager offers getSubscriberId(int)
				Object tm = getTelephonyManager(0);
				Object imsi = Reflect.invokeMethod(tm, "getSubscriberId", new Object[] { 0 });
			} catch (NoSuchMethodException e) {
				// Only a missing getSubscriberId(int) rejects this implementation; other failures
				// keep the handler.
				simManager = null;
			} catch (Throwable e) {
			}
		}

		return simManager;
	} 

	@Override
	public final boolean directCall(Context context, String number,
			final int simSlotPos) {
		Intent localIntent = new Intent("android.intent.action.CALL",
				Uri.fromParts("tel", number, null));

		// The slot travels under the lowercase "subscription" key only.
		localIntent.putExtra("subscription", simSlotPos);

		boolean rVal = true;
		// FLAG_ACTIVITY_NEW_TASK is required because the context passed in
		// may not be an activity.
		localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(localIntent);
		} catch (Throwable localThrowable) {
			rVal = false;
		}
		return rVal;

	} 

	@Override
	public final int getPriority() {
		return 22;
	}

	@Override
	public final String getImsi(final int simSlotPos, final Context context) {
		Object tm = getTelephonyManager(simSlotPos);
		try {
			// A missing method, a null manager or any thrown error gives null instead of an IMSI.
			return (String) Reflect.invokeMethod(tm, "getSubscriberId",
					new Object[] { simSlotPos });
		} catch (Throwable t) {
		}

		return null;
	}

	private com.android.internal.telephony.msim.ITelephonyMSim getITelephony() {
		
			try {
				// The check sits inside the try, so a failed lookup leaves the field null and the
				// next call retries.
				if (telephonyInterface == null) {
					telephonyInterface = com.android.internal.telephony.msim.ITelephonyMSim.Stub
							.asInterface(ServiceManagerProxy.getService("phone_msim"));
				}
			} catch (final Throwable t) {
				Object[] arrayOfObject1 = new Object[4];
				arrayOfObject1[0] = this.tag;
				arrayOfObject1[1] = "getITelephonyMSim path=";
				arrayOfObject1[2] = DualSimUtils.getMsimInterfaceDescriptor();
				arrayOfObject1[3] = t;
			}
		

		return this.telephonyInterface;
	}

	@Override
	protected final Object getTelephonyManager(final int aSubID) {
		try {
			// aSubID is ignored; getDefault is called reflectively until it yields a non-null
			// manager.
			if (msimTelephonyManager == null) {
				msimTelephonyManager = Reflect.invokeStaticMethodWithTypes(
						"android.telephony.MSimTelephonyManager", "getDefault", (Object[])null,
						(Class[])null);
			}
		} catch (Throwable t) {
		}

		return msimTelephonyManager;
	}

	@Override
	protected final Object getSmsManagerStub(int paramInt)
	{
		Object localObject = null;
		try {
			if (this.msimSmsManager == null)

			{
				// Same cached, retry-on-null lookup as the telephony manager; any Throwable yields
				// null.
				this.msimSmsManager = Reflect.invokeStaticMethodWithTypes(
						"android.telephony.MSimSmsManager", "getDefault", (Object[])null,
						(Class[])null);
			}

			localObject = msimSmsManager;
		} catch (Throwable localThrowable) {
		}

		return localObject;
	}

	@Override
	protected final void initDefaults() {
		// Calls, messages and MMS all use 0-based "0"/"1" for SIM 1 and SIM 2.
		this.callLogExtraField = "subscription";
		this.msgExtraField = "sub_id";
		this.mmsExtraField = "sub_id";

		this.msgNetwork1 = "0";
		this.mmsNetwork1 = "0";
		this.callNetwork1 = "0";

		this.msgNetwork2 = "1";
		this.mmsNetwork2 = "1";
		this.callNetwork2 = "1";

		Context context = DualSimUtils.appContext;
		Uri uri = CallLog.Calls.CONTENT_URI;
		String column = "subscription"; 
		// A nonzero result means the call log reports no "subscription" column. In that case,
		// call-log filtering uses the "sub_id" field instead.
		int has = CursorUtils.hasColumn(context, uri, column);
		if (has != 0) {
			// Only the field name changes; the call values stay "0" and "1".
			this.callLogExtraField = "sub_id";
		}
	}

	@Override
	public final boolean isSimReady(int simPos) {
		boolean ret = false;
		try {
			Object tm = getTelephonyManager(simPos);
			// A null state makes the comparison below throw NullPointerException, which is caught,
			// so the result is false. Errors that are not Exceptions still propagate.
			Integer state = (Integer) Reflect.invokeMethod(tm, "getSimState",
					new Object[] { simPos });

			ret = state == 5;

		} catch (Exception localException) {
			localException.printStackTrace();
		}

		return ret;
	}
}
