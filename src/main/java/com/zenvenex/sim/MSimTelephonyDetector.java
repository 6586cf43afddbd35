/*
 * Gives dual-SIM access through the MSim telephony and SMS manager singletons, which are fetched
 * by reflection and cached on first success, and through the "phone_msim" service bound as the
 * msim-package ITelephonyMSim interface. create accepts the base handler only if slot 0's manager
 * answers getSubscriberId without NoSuchMethodException. Per-slot state, subscriber id and
 * operator are read by passing the slot index to the shared manager. Calls are ACTION_CALL intents
 * whose "subscription" extra carries the target id. Network values are fixed at "0" for slot 1 and
 * "1" for slot 2.
 */
package com.zenvenex.sim;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.zenvenex.commons.DualSimUtils;
import com.zenvenex.commons.Log;
import com.zenvenex.commons.Reflect;
import com.zenvenex.commons.ServiceManagerProxy;

/**
 * msim检测器
 *
 */
public final class MSimTelephonyDetector extends AbsDualSim {
	
    private Object smsManager = null;
	private Object telephonyManager = null;
	private com.android.internal.telephony.msim.ITelephonyMSim iTelephonyMSim = null;
	

	
	@Override
	public boolean isSimReady(int simSlotPos) {
		// One manager serves both slots; the slot index goes in as the getSimState argument.
		Object telephonyManager = getTelephonyManager(simSlotPos);
		boolean bln = false;
		if(telephonyManager != null) {
			try {
				int status = (Integer)Reflect.invokeMethod(telephonyManager, "getSimState", simSlotPos);
				// Any failure, including unboxing a null state, keeps the result false.
				bln = (status == TelephonyManager.SIM_STATE_READY);
			}
			catch(Throwable e) {
				Log.e(tag, "isSimStateIsReady", simSlotPos, e);
			}
		}
		return bln;
	}
	
	
    @Override
    public SimCallHandler create(Context context, boolean allowCheckDup) {
        SimCallHandler base = super.create(context, allowCheckDup);
        if(base != null) {
        	// This is resolved outside the try because getTelephonyManager catches its own
        	// failures; it may return null.
        	Object tm = getTelephonyManager(0);
	        try {
	        	// This throw never runs, but it lets the NoSuchMethodException clause below catch
	        	// that checked exception.
	        	if (false) throw (NoSuchMethodException) null;
	        	Reflect.invokeMethod(tm, "getSubscriberId", 0);
	        }
	        catch (NoSuchMethodException e) {
	        	Log.e(tag, "detect:simSlotPos", 0, e);
	        	// A missing method rejects this detector. Other failures are logged, and the base
	        	// handler stands.
	        	base = null;
	        }
	        catch (Throwable e) {
	        	Log.e(tag, "detect:simSlotPos", 0, e);
	        }
	    }
        return base;
    }
    
	@Override
	public boolean directCall(Context appContext, String phone, int targetSimId) {
		boolean result = true;
        final Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", phone, null));
        intent.putExtra("subscription", targetSimId);
        // NEW_TASK lets the call start from a non-Activity context.
        intent.setFlags((Intent.FLAG_ACTIVITY_NEW_TASK));
        try {
			appContext.startActivity(intent);
        }
        catch (Throwable e) {
        	Log.e("directCall", e);
        	result = false;
        }
    	return result;
	}
	
	@Override
	public int getPriority() {
		// Ranks just below MotoPriorityDetector (58) and MSimPhoneDetector (59).
		return 57;
	}

	@Override
	public String getImsi(int slotPos, Context appContext) {
    	String operator = null;
    	Object telephonyManager = getTelephonyManager(slotPos);
		try {
			// Returns null when reflection fails; the failure is logged with the slot.
			operator = (String)Reflect.invokeMethod(telephonyManager, "getSubscriberId", slotPos);
        }
        catch (Throwable e) {
        	Log.e(tag, "getIMSI", slotPos, e);
        }
		return operator;
	}
	
	private com.android.internal.telephony.msim.ITelephonyMSim getITelephonyMSim()
    {
        // The binder is looked up only while the field is null, so a failed lookup is retried on a
        // later call.
        if(this.iTelephonyMSim == null)
        {
            try
            {
                iTelephonyMSim = com.android.internal.telephony.msim.ITelephonyMSim.Stub.asInterface(ServiceManagerProxy.getService("phone_msim"));
            }
            catch(Throwable e) {
                Log.e(tag, "getITelephonyMSim path=", DualSimUtils.getMsimInterfaceDescriptor(), e);
            }
        }
        return iTelephonyMSim;
    }

	
	/**
	 * 获取MsimTelephoneManager
	 */
	@Override
	protected Object getTelephonyManager(int simSlotPos) {
		try{
			if(telephonyManager == null) {
				// getDefault takes no arguments, so the slot does not select a manager.
				telephonyManager = Reflect.invokeStaticMethodWithTypes("android.telephony.MSimTelephonyManager", "getDefault", null, null);
			}
	     }
	    catch (Throwable e) {
	    	Log.e(tag, "getMSimTelephonyManager", simSlotPos, e);
	    }
		return telephonyManager;
	}
	
	@Override
	public String getSimOperator(int simSlotPos) {
		Object telephonyManager = getTelephonyManager(simSlotPos);
        String operatorName;
        try {
        	// Only an Exception reverts to the base class operator; an Error propagates.
        	operatorName = (String) Reflect.invokeMethod(telephonyManager, "getSimOperator", simSlotPos);
        } 
        catch (Exception e) {
        	operatorName = super.getSimOperator(simSlotPos);
        }
        return operatorName;
	}
	

	@Override
	protected void initDefaults() {
		// Slot 1 uses "0" and slot 2 uses "1" for messages, MMS and calls alike.
		this.callLogExtraField = "subslotcard";
		this.msgExtraField = "sub_id";
		this.mmsExtraField = "sub_id";
		this.msgNetwork1 = "0";
		this.mmsNetwork1 = "0";
		this.callNetwork1 = this.msgNetwork1;
		this.msgNetwork2 = "1";
		this.mmsNetwork2 = "1";
		this.callNetwork2 = this.msgNetwork2;
	}

	@Override
	protected Object getSmsManagerStub(int simSlotPos) {
		if(this.smsManager == null) {
			try{
				// Cached after the first success; a logged failure leaves null and is retried next
				// time.
				this.smsManager = Reflect.invokeStaticMethodWithTypes("android.telephony.MSimSmsManager", "getDefault", (Object[])null, (Class[])null);
		     }
		    catch (Throwable e) {
		    	Log.e(tag, "getmMSimSmsManager", simSlotPos, e);
		    }
		}
		return this.smsManager;
	}

	@Override
	protected Object getTelephonyStub(int simSlotPos) {
		// Both slots share the single MSim binder.
		return getITelephonyMSim();
	}
	


}
