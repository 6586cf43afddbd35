/*
 * Implements AbsDualSim for devices that register a separate service per SIM. Slot 0 uses "phone1"
 * and "isms", and slot 1 uses "phone2" and "isms2". Each kind of service is kept in a two-element
 * array indexed by slot and filled on first use. directCall identifies the SIM by a RILConstants
 * SimCardID enum value read through reflection, and all record kinds use "sim_id" with 0-based
 * values.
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

public final class SlotSimAccess extends AbsDualSim {
	/**
	 * Each array has one entry per slot, index 0 or 1, and is created on first access.
	 */
	private ISms[] smsManagers = null;
	private TelephonyManager[] telephonyManagers = null;
	private com.android.internal.telephony.ITelephony[] phones = null;

	@Override
	protected final Object getTelephonyStub(int slotPos) {
		return getPhoneInterface(slotPos);
	}

	@Override
	protected final Object getTelephonyManager(int aSubID) {
		return getTelephonyManager2(aSubID);
	}

	@Override
	public final Object getSmsManagerStub(int paramInt) {
		return getSmsInterface(paramInt);
	}

	private static Enum getSimCardId(int simSlotPos) {
		Enum simCardId = null;

		// Slot 0 or below maps to ID_ZERO, and any positive slot to ID_ONE, so slot 3 also yields
		// ID_ONE. Only the ID_ONE lookup swallows exceptions, returning null.
		if (simSlotPos <= 0) {
			String className = "com.android.internal.telephony.RILConstants$SimCardID";
			simCardId = (Enum) Reflect.getStaticFieldValue(className, "ID_ZERO");
		} else { 
			try {
				String className = "com.android.internal.telephony.RILConstants$SimCardID";
				simCardId = (Enum)Reflect.getStaticFieldValue(className, "ID_ONE");
			} catch (Exception localException) { }
		}
		
		return simCardId;
	}

	@Override
	public final boolean directCall(final Context context,
			final String paramString, final int simSlotPos) {
		boolean result = true;
		Intent localIntent = new Intent("android.intent.action.CALL",
				Uri.fromParts("tel", paramString, null));

		try {
			// The enum is passed as a Serializable extra; any failure, including the enum lookup,
			// yields false.
			localIntent.putExtra("simId", getSimCardId(simSlotPos));

			localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			context.startActivity(localIntent);

		} catch (Throwable e) {
			result = false;
		}

		return result;
	}

	@Override
	public final int getPriority() {
		return 25;
	}

	@Override
	public final String getImsi(final int simSlotPos, final Context context) {
		String imsi = null;
		try {
			final TelephonyManager tm2 = getTelephonyManager2(simSlotPos);
			// The per-slot manager answers through its no-argument getSubscriberId; a null manager
			// throws, which is caught and gives null.
			imsi = tm2.getSubscriberId();

		} catch (Throwable t) {
		}

		return imsi;
	}

	private com.android.internal.telephony.ITelephony getPhoneInterface(final int slotPos) {
		// The array exists before the lookups, so a failed lookup leaves null entries that are
		// never retried.
		if (phones == null) {
			phones = new com.android.internal.telephony.ITelephony[2];
			try {
				this.phones[0] = com.android.internal.telephony.ITelephony.Stub
						.asInterface(ServiceManagerProxy.getService("phone1"));
				this.phones[1] = com.android.internal.telephony.ITelephony.Stub
						.asInterface(ServiceManagerProxy.getService("phone2"));
			} catch (Exception e) {
			}
		}

		// slotPos must be 0 or 1; any other value throws ArrayIndexOutOfBoundsException.
		return this.phones[slotPos];
	}

	private TelephonyManager getTelephonyManager2(final int aSubID) {
		if (telephonyManagers == null) {
			try {
				// Each slot has its own system service, and a failed cast leaves later entries
				// null.
				telephonyManagers = new TelephonyManager[2];
				telephonyManagers[0] =
						(android.telephony.TelephonyManager) DualSimUtils
								.appContext.getSystemService("phone1");
				telephonyManagers[1] = (TelephonyManager) DualSimUtils
						.appContext.getSystemService("phone2");
			} catch (Throwable t) {
			}
		}

		// return the cached manager on later calls as well
		if (telephonyManagers != null
				&& telephonyManagers.length > aSubID) {
			// An index beyond the array, such as aSubID 2, returns null instead of throwing.
			return telephonyManagers[aSubID];
		}

		return null;

	}

	private ISms getSmsInterface(final int slotPos) {
		if (smsManagers == null) {
			smsManagers = new ISms[2];
			try {
				smsManagers[0] = com.android.internal.telephony.ISms.Stub
						.asInterface(ServiceManagerProxy.getService("isms"));
				smsManagers[1] = com.android.internal.telephony.ISms.Stub
						.asInterface(ServiceManagerProxy.getService("isms2"));
			} catch (Exception e) {
			}
		}

		// Like the phone proxies, slotPos outside 0..1 throws, and failed lookups stay null.
		return this.smsManagers[slotPos];
	}

	@Override
	protected final void initDefaults() {
		// No column check here: messages, MMS and calls all match "0" or "1" under "sim_id".
		this.msgExtraField = "sim_id";
		this.mmsExtraField = "sim_id";
		this.callLogExtraField = "sim_id";

		this.msgNetwork1 = "0";
		this.mmsNetwork1 = "0";
		this.callNetwork1 = "0";
		
		this.msgNetwork2 = "1";
		this.mmsNetwork2 = "1";
		this.callNetwork2 = "1";
	}

	@Override
	public final boolean isSimReady(final int simPos) {
		TelephonyManager tm = getTelephonyManager2(simPos);

		if (tm != null) {
			int simState = tm.getSimState();
			// 5 is TelephonyManager.SIM_STATE_READY; a missing per-slot manager gives false.
			return simState == 5;
		}

		return false;
	}
}
