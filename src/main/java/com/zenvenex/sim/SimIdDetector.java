/*
 * Maps SIM slots to system SIM ids on MSim devices, so that message, MMS and call filters use
 * "sim_id"/"simid" values rather than fixed slot numbers. The constructor registers a
 * SimIdObserver, whose change callback calls refreshSimIds to recompute every network value. Each
 * slot's id is found from its ICCID, read with getSimSerialNumber, through
 * DualSimUtils.getSimIdByIccId, with the default SIM id as the fallback. The telephony and SMS
 * managers are the MSim singletons, cached on first success. The telephony stub is bound afresh
 * from "phone_msim" on each call.
 */
package com.zenvenex.sim;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import com.zenvenex.commons.DualSimUtils;
import com.zenvenex.commons.Log;
import com.zenvenex.commons.Reflect;
import com.zenvenex.commons.ServiceManagerProxy;

/**
 * msim检测器
 *
 */
public final class SimIdDetector extends AbsDualSim {
	
    private Object smsManager = null;
    private Object telephonyManager = null;
	/**
	 * Kept so the registered observer stays reachable from this detector.
	 */
	private ContentObserver simObserver = null;
	
	public SimIdDetector() {
		try {
			// If creation or registration fails, the failure is only logged; the detector still
			// works, but SIM ids are not refreshed on change.
			this.simObserver = new SimIdObserver(this);
			DualSimUtils.registerSimObserver(simObserver);
		}
		catch (Throwable e) {
			Log.e(tag, "init", e);
		}
	}
	

	@Override
	public boolean isSimReady(int slotPos) {
		Object tm = getTelephonyManager(slotPos);
		boolean ready = false;
        try {
        	// A null state unboxed to int throws NullPointerException, which is caught here, so
        	// ready stays false.
        	int state = (Integer)Reflect.invokeMethod(tm, "getSimState", slotPos);
        	ready = (state == TelephonyManager.SIM_STATE_READY);
        } 
        catch (Exception e) {
            e.printStackTrace();
        }
        return ready;
	}

    @Override
    public SimCallHandler create(Context appContext, boolean allowCheckDup) {
        SimCallHandler base = super.create(appContext, allowCheckDup);
        if(base != null) {
	        try {
	        	// This is never thrown; it makes NoSuchMethodException catchable so that a missing
	        	// getSubscriberId can reject the detector.
	        	if (false) throw (NoSuchMethodException) null;
	        	Object tm = getTelephonyManager(0);
	        	Reflect.invokeMethod(tm, "getSubscriberId", 0);
	        }
	        catch (NoSuchMethodException e) {
	        	Log.e(tag, "detect:simSlotPos", 0, e);
	        	// Only an absent method drops the handler; other failures are logged and the base
	        	// handler is returned.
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
        // Along with the slot in "subscription", the intent carries a "Bluetooth" extra set to the
        // string "true".
        intent.putExtra("Bluetooth", "true");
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
        // The lowest priority among the detectors here.
        return 38;
    }

    @Override
    public String getImsi(int slotPos, Context appContext) {
    	String operator = null;
    	Object telephonyManager = getTelephonyManager(slotPos);
		try {
			// Failures are swallowed without logging, leaving null.
			operator = (String)Reflect.invokeMethod(telephonyManager, "getSubscriberId", slotPos);
        }  
        catch (Throwable e) {
        }
		return operator;
    }

    /**
     * 获得SIM卡的iccid
     */
    private String getSimIccId(int slotPos) {
    	String iccid = null;
    	try {
    		// Reads the ICCID of the slot from the shared MSim manager by reflection; any failure
    		// is logged and gives null.
    		iccid = (String)Reflect.invokeMethod(getTelephonyManager(slotPos), "getSimSerialNumber", slotPos);
        }  
        catch (Throwable e) {
        	Log.e(tag, "getSimIccId:simPos", slotPos, e);
        }
    	return iccid;
    }

    /**
     * 根据SIM卡的iccid查找simid
     */
    private int getSimId(int simSlotPos) {
    	// -1 marks "not found". For example, an ICCID with no matching record keeps -1 and falls
    	// through to the default SIM id.
    	int simId = -1;
		String iccidString = getSimIccId(simSlotPos);
		Log.d(tag, "getSimId:iccidString", simSlotPos, iccidString);
	    if(iccidString != null) {
	    	simId = DualSimUtils.getSimIdByIccId(iccidString);
	    }
		//此时应该从getSimIccId中获取
		Log.d(tag, "getSimId:try1", simSlotPos, simId);
	    if(simId < 0) {
	    	simId = DualSimUtils.getDefaultSimId();
	    }
		Log.d(tag, "getSimId:try2", simSlotPos, simId);
		return simId;
	}

	final void refreshSimIds() {
		final int simId0 = getSimId(0);
		final int simId1 = getSimId(1);
		// A negative id keeps the slot's positional value. For example, ids 3 and -1 give network
		// values "3" and "1".
		msgNetwork1 = (simId0 < 0 ? "0" : String.valueOf(simId0));
        // MMS and calls reuse each slot's message value.
        mmsNetwork1 = msgNetwork1;
        callNetwork1 = msgNetwork1;
		msgNetwork2 = (simId1 < 0 ? "1" : String.valueOf(simId1));
        mmsNetwork2 = msgNetwork2;
        callNetwork2 = msgNetwork2;
	}

	@Override
	protected void initDefaults() {
		// The network values are not fixed here; refreshSimIds derives them from the SIM ids
		// current at init time.
		this.callLogExtraField = "simid";
		this.msgExtraField = "sim_id";
		this.mmsExtraField = this.msgExtraField;
		//下面会设置各个网络
		refreshSimIds();
		Log.d(tag, "init ok");
	}

	@Override
	protected Object getSmsManagerStub(int slotPos) {
		if(this.smsManager == null) {
			try{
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
		// The binder is fetched on every call rather than cached.
		final IBinder binder = ServiceManagerProxy.getService("phone_msim");
		return com.android.internal.telephony.msim.ITelephonyMSim.Stub.asInterface(binder);
	}

	@Override
	protected Object getTelephonyManager(int simSlotPos) {
		try{
			// Failures are swallowed silently and the field stays null, so the next call retries.
			if(telephonyManager == null) {
				telephonyManager = Reflect.invokeStaticMethodWithTypes("android.telephony.MSimTelephonyManager", "getDefault", null, null);
			}
	     }
	    catch (Throwable e) {
	    }
		return telephonyManager;
	}
	
	@Override
	public String getSimOperator(int simSlotPos) {
		Object telephonyManager = getTelephonyManager(simSlotPos);
        String operatorName;
        try {
        	// Falls back to the base operator lookup on Exception.
        	operatorName = (String) Reflect.invokeMethod(telephonyManager, "getSimOperator", simSlotPos);
        } 
        catch (Exception e) {
        	operatorName = super.getSimOperator(simSlotPos);
        }
        return operatorName;
	}

}
