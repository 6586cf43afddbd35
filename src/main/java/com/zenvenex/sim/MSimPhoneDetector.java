/*
 * Gives dual-SIM access through the MSim telephony and SMS manager singletons, which are reached
 * by reflection and cached in fields on first success, and through the "phone_msim" binder
 * service. create first runs the base class check, then probes getSubscriberId on slot 0, and
 * rejects the detector when that method is absent. Slot queries such as SIM state, subscriber id
 * and operator pass the slot index to the one shared manager. Calls go out as ACTION_CALL intents
 * carrying the slot in a "subscription" extra. initDefaults fixes the extra field names and the
 * "0"/"1" network values, and switches the call-log field for models containing "xt685".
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
public final class MSimPhoneDetector extends AbsDualSim {
	
    /**
     * Lazily cached handles. Each stays null until its getter succeeds, and a failed lookup is
     * tried again on the next call.
     */
    private Object smsManager = null;
	private Object telephonyManager = null;
	private com.android.internal.telephony.ITelephonyMSim iTelephonyMSim = null;
	

	
	@Override
	public boolean isSimReady(int slotPos) {
		// The MSim manager serves every slot, so the slot is passed as an argument to getSimState
		// rather than used to pick a manager.
		Object telephonyManager = getTelephonyManager(slotPos);
		boolean bln = false;
		if(telephonyManager != null) {
			try {
				// A reflection failure, or a null state unboxed to int, throws into the catch
				// below and leaves the answer false.
				int status = (Integer)Reflect.invokeMethod(telephonyManager, "getSimState", slotPos);
				bln = (status == TelephonyManager.SIM_STATE_READY);
			}
			catch(Throwable e) {
				Log.e(tag, "isSimStateIsReady", slotPos, e);
			}
		}
		return bln;
	}
	
	
    @Override
    public SimCallHandler create(Context appContext, boolean allowCheckDup) {
        SimCallHandler base = super.create(appContext, allowCheckDup);
        if(base != null) {
	        try {
	        	// This throw is never taken, but it makes the checked NoSuchMethodException
	        	// catchable in this block.
	        	if (false) throw (NoSuchMethodException) null;
	        	Object tm = getTelephonyManager(0);
	        	// Only whether the call throws matters here; the returned subscriber id is
	        	// discarded.
	        	Reflect.invokeMethod(tm, "getSubscriberId", 0);
	        }
	        catch (NoSuchMethodException e) {
	        	Log.e(tag, "detect:simSlotPos", 0, e);
	        	// A missing getSubscriberId means this MSim API shape is absent, so no handler is
	        	// returned. Any other failure is only logged, and the base handler is kept.
	        	base = null;
	        }
	        catch (Throwable e) {
	        	Log.e(tag, "detect:simSlotPos", 0, e);
	        }
	    }
        return base;
    }

    @Override
    public boolean directCall(Context appContext, String phone, int subscription) {
        boolean result = true;
        final Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", phone, null));
        intent.putExtra("subscription", subscription);
        // NEW_TASK is required because appContext may not be an Activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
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
        // The value ranks this provider against the others: 59 here, 58 for MotoPriorityDetector
        // and 57 for MSimTelephonyDetector.
        return 59;
    }

    @Override
    protected void initDefaults() {
        this.callLogExtraField = "subslotcard";
        this.msgExtraField = "sub_id";
        this.mmsExtraField = "sub_id";
        // Slot 1 maps to network value "0" and slot 2 to "1", the same for messages, MMS and
        // calls.
        this.msgNetwork1 = "0";
        this.mmsNetwork1 = "0";
        this.callNetwork1 = this.msgNetwork1;
        this.msgNetwork2 = "1";
        this.mmsNetwork2 = "1";
        this.callNetwork2 = this.msgNetwork2;
        final String model = DualSimUtils.getModel();
        // The model is matched case-insensitively as a substring, so for example "Moto XT685"
        // switches the call-log field to "simtype".
        if (model != null && model.toLowerCase().indexOf("xt685") >= 0) {
            this.callLogExtraField = "simtype";
        }
    }

    @Override
    public String getImsi(int slotPos, Context appContext) {
    	String operator = null;
    	Object telephonyManager = getTelephonyManager(slotPos);
		try {
			// A failed lookup leaves null, which is returned after the failure is logged with the
			// slot.
			operator = (String)Reflect.invokeMethod(telephonyManager, "getSubscriberId", slotPos);
        }  
        catch (Throwable e) {
        	Log.e(tag, "getIMSI", slotPos, e);
        }
		return operator;
    }

    private com.android.internal.telephony.ITelephonyMSim getITelephonyMSim()
    {
        try
        {
            // Binds once. If getService or asInterface throws, the field stays null and the next
            // call tries again.
            if(this.iTelephonyMSim == null)
                iTelephonyMSim = com.android.internal.telephony.ITelephonyMSim.Stub.asInterface(ServiceManagerProxy.getService("phone_msim"));
        }
        catch(Throwable e)
        {
            Log.e(tag, "getITelephonyMSim path=", DualSimUtils.getMsimInterfaceDescriptor(), e);
        }
        return iTelephonyMSim;
    }

	/**
	 * 获取MsimTelephoneManager
	 */
	@Override
	protected Object getTelephonyManager(int slotPos) {
		try{
			if(this.telephonyManager == null) {
				// getDefault is static and takes no arguments, which is why both the argument
				// array and the type array are null. The slot only appears in the log.
				this.telephonyManager = Reflect.invokeStaticMethodWithTypes("android.telephony.MSimTelephonyManager", "getDefault", null, null);
			}
	     }
	    catch (Throwable e) {
	    	Log.e(tag, "getMSimTelephonyManager", slotPos, e);
	    }
		return this.telephonyManager;
	}
	
	@Override
	public String getSimOperator(int slotPos) {
		Object telephonyManager = getTelephonyManager(slotPos); 
        String operatorName;
        try {
        	// Only an Exception falls back to the base implementation; an Error thrown by
        	// reflection propagates.
        	operatorName = (String) Reflect.invokeMethod(telephonyManager, "getSimOperator", slotPos);
        } 
        catch (Exception e) {
        	operatorName = super.getSimOperator(slotPos);
        }
        return operatorName;
	}

	@Override
	protected Object getSmsManagerStub(int slotPos) {
		if(this.smsManager == null) {
			try{
				// Same lazy pattern as the telephony manager: after a logged failure the field
				// stays null, so the next call retries.
				this.smsManager = Reflect.invokeStaticMethodWithTypes("android.telephony.MSimSmsManager", "getDefault", (Object[])null, (Class[])null);
		     }
		    catch (Throwable e) {
		    	Log.e(tag, "getmMSimSmsManager", slotPos, e);
		    }
		}
		return this.smsManager;
	}

	@Override
	protected Object getTelephonyStub(int slotPos) {
		// The same MSim binder is returned for every slot.
		return getITelephonyMSim();
	}
}
