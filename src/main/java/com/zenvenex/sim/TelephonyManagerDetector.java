/*
 * Handles devices that expose one TelephonyManager per slot, held in a two-entry array. The array
 * is filled from the "phone" and "phone2" system services or, after an exception, from reflected
 * MultiSimTelephonyManager or getFirst/getSecondary factories. SIM state, IMEI and subscriber id
 * are read straight from the slot's manager. The telephony stub is the ITelephony binder of
 * "phone" or "phone2". initDefaults picks the message and call-log column names by probing the SMS
 * and call-log providers, and sets the band, sim_slot or sim_id mode flags. create accepts or
 * rejects a few models outright before deferring to the base class.
 */
package com.zenvenex.sim;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.Telephony;
import android.telephony.TelephonyManager;

import com.zenvenex.commons.CursorUtils;
import com.zenvenex.commons.DualSimUtils;
import com.zenvenex.commons.Log;
import com.zenvenex.commons.Reflect;
import com.zenvenex.commons.ServiceManagerProxy;

import java.util.ArrayList;

/**
 * 通过每个卡槽各自的TelephonyManager区分双卡的检测器
 *
 */
public final class TelephonyManagerDetector extends AbsDualSim {
	
	/**
	 * These flags record which column scheme the constructor or initDefaults found; the code only
	 * ever sets them to true.
	 */
	private boolean bandMode = false, simIdMode = false, simSlotMode = false;
	/**
	 * Managers for slot 0 and slot 1. Both entries are rewritten on every getSlotManager call.
	 */
	private TelephonyManager[] telephonyManagers = null;

    @Override
    protected Object getTelephonyStub(int simSlotPos) {
    	
        if(simSlotPos == 1) {
            // Slot 1 uses "phone2"; every other value, including out-of-range slots, maps to the
            // primary "phone" service.
            return com.android.internal.telephony.ITelephony.Stub.asInterface(ServiceManagerProxy.getService("phone2"));
        }
        return com.android.internal.telephony.ITelephony.Stub.asInterface(ServiceManagerProxy.getService("phone"));
	}

    @Override
	protected Object getTelephonyManager(int simSlotPos) {
		return getSlotManager(simSlotPos);
	}
    
    /**
     * Starts at -1 and is incremented on each checkSimDuplicates call, so it reads 0 after the
     * first check.
     */
    private int retryCount = -1;
	public TelephonyManagerDetector() {
		
    	// These checks read the field values present at construction; initDefaults may set the
    	// same flags later.
    	if("sim_slot".equals(this.msgExtraField)) {
    		this.simSlotMode = true;
    	}
    	if("sim_id".equals(this.callLogExtraField)) {
    		this.simIdMode = true;
    	}
    	if("band".equals(this.msgExtraField)) {
    		this.bandMode = true;
    	}
    	
	}

	@Override
	public boolean isSimReady(int simSlotPos) {
		// A slot manager whose SIM state is READY counts as ready.
		TelephonyManager telephonyManager = getSlotManager(simSlotPos);
		boolean result = false;
		if(telephonyManager != null) {
			result = telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
		}
		// Falls back to a reflected isIccCardReady. A null manager or a missing method is logged
		// and leaves the result false.
		if(!result) {
			try	{
				result = (Boolean)Reflect.invokeNoArg(telephonyManager, "isIccCardReady");
			}
			catch(Exception e) {
				Log.e(tag, e.getMessage());
				Log.closeLogFile();
			}
		}
		return result;
	}
	
	private static String getDeviceIdOf(TelephonyManager tm) {
		String result;
		try {		
			// A null id and a thrown exception both become "", so callers can compare ids with
			// equals.
			result = tm.getDeviceId();
	    	if(result == null) {
	    		result = "";
	    	}
	    } 
	    catch (Exception e) {
	    	e.printStackTrace();
	    	result = "";
	    }
		return result;
	}
	
    private boolean checkSimDuplicates() {
    	boolean result = true;
    	++retryCount;
    		// Rejects the pair and clears both entries when either is missing or both report the
    		// same device id. If the two entries are the same object, they are cleared first;
    		// getDeviceIdOf then yields "" for both, which compare equal.
    		if(telephonyManagers[0] != null && telephonyManagers[1] != null) {
    			if(telephonyManagers[0] == telephonyManagers[1]) {
    				telephonyManagers[0] = telephonyManagers[1] = null;
    			}
                String deviceId0 = getDeviceIdOf(telephonyManagers[0]);
                String deviceId1 = getDeviceIdOf(telephonyManagers[1]);
                if(deviceId0.equals(deviceId1)) {
                    result = false;
                	telephonyManagers[0] = telephonyManagers[1] = null;
                }
            }
    		else {
    			result = false;
    			telephonyManagers[0] = telephonyManagers[1] = null;
    		}
        return result;
    }
    
    @Override
    public SimCallHandler create(final Context appContext, final boolean allowCheckDup) {
    	String model = DualSimUtils.getModel().toLowerCase();
    	if(model != null) {
    		// Models containing "i779" or "w999" accept this detector without the base checks;
    		// "i889" rejects it.
    		if(model.indexOf("i779") >= 0) {
    			return this;
    		}
    		else if(model.indexOf("w999") >= 0) {
    			return this;
    		}
    		else if(model.indexOf("i889") >= 0) {
    			return null;
    		}
    	}
        return super.create(appContext, allowCheckDup);
    } 
	
	@Override
	public boolean directCall(Context appContext, String phone, int slotPos) {
        boolean result;
	    Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", phone, null));
        try {
        	// Slot 0 sends callNetwork1 and any other slot sends callNetwork2, so with the
        	// defaults slot 1 sends simnum 2. A non-numeric value makes parseInt throw, and the
        	// method returns false.
        	String sn = (slotPos == 0 ? this.callNetwork1 : this.callNetwork2);
            intent.putExtra("simnum", Integer.parseInt(sn));
            // The raw slot index is sent twice, under "simId" and under "simSlot".
            intent.putExtra("simId", slotPos);
    	    intent.putExtra("simSlot", slotPos);
            intent.setFlags((Intent.FLAG_ACTIVITY_NEW_TASK));
            appContext.startActivity(intent);
            result = true;
        } 
        catch (Exception e) {
        	Log.e(tag, e.getMessage());
        	Log.closeLogFile();
        	result = false;
        }
    	return result;
	}
	
    @Override
	public ArrayList getAvailableSimPosList() {
    	ArrayList simPosList = null;
    	String model = DualSimUtils.getModel();
    	if(model != null) {
    		model = model.toLowerCase();
    		// For models containing "9502", the list holds each slot 0 or 1 whose isSimReady is
    		// true; for example, only slot 1 ready gives [1]. All other models use the base list.
    		if(model.indexOf("9502") >= 0) {
    			simPosList = new ArrayList(); 
        		for(int i=0; i < 2; i++) {
        			try {
        				if(this.isSimReady(i)) {
        					simPosList.add(i);
        				}
	    			}
	    			catch(Exception e) {
	    				Log.e(tag, e.getMessage());
	    				Log.closeLogFile();
	    			}
        		}
    		}
    		else if(model.indexOf("7102") < 0) {
    		}
    	}
    	return (simPosList == null ? super.getAvailableSimPosList() : simPosList);
    }

    @Override
    public int getPriority() {
        return 41;
    }

    @Override
    public String getDeviceId2(int slotPos) {
        String imei;
        try {		
            TelephonyManager tm = getSlotManager(slotPos);
            // A null manager throws into the catch, so both a missing manager and a null IMEI
            // yield "".
            imei = tm.getDeviceId();
            if(imei == null) {
                imei = "";
            }
        } 
        catch (Exception e) {
            Log.e(tag, e.getMessage());
            Log.closeLogFile();
            imei = "";
        }
        return imei;
    }  

    @Override
    public String getImsi(int slotPos, Context appContext) {
    	String operator = null;
	    try {
	        TelephonyManager telephonyManager = getSlotManager(slotPos);
            // If the lookup throws, null is returned. A working manager that reports a null id
            // yields "" further down.
            operator = telephonyManager.getSubscriberId();
	    } 
	    catch (Exception e) {
	    	Log.e(tag, e.getMessage());
	    	Log.closeLogFile();
	    	return operator;
	    }
        if(operator != null) {
        	return operator;
        }
        
	    try {
	    	operator = "";
	    }
	    catch(Exception e) {
	    	Log.e(tag, e.getMessage());
	    	Log.closeLogFile();
	    }
        return operator;
    }

	private TelephonyManager getSlotManager(final int slotPos) {
		if(telephonyManagers == null) {
			// Created once. The managers themselves are fetched again on every call.
			telephonyManagers = new TelephonyManager[2];
		}
		
		try{
    		// An exception from the lookup or the cast starts the fallback chain; a plain null
    		// result from "phone2" does not.
    		telephonyManagers[0] = (TelephonyManager)DualSimUtils.appContext.getSystemService(Context.TELEPHONY_SERVICE);
        	telephonyManagers[1] = (TelephonyManager)DualSimUtils.appContext.getSystemService("phone2");
	    } 
	    catch (Exception e) {
	    	// Each fallback runs only when checkSimDuplicates rejects the current pair, which also
	    	// clears both entries.
	    	if(!checkSimDuplicates()) {
		    	try{
		    		//有些手机上有以下几个方法
	    			telephonyManagers[0] = (TelephonyManager)Reflect.invokeStaticMethod("android.telephony.MultiSimTelephonyManager", "getDefault", 0);
	    			telephonyManagers[1] = (TelephonyManager)Reflect.invokeStaticMethod("android.telephony.MultiSimTelephonyManager", "getDefault", 1);
		        }
		        catch(Exception ex) {
		        	if(!checkSimDuplicates()) {
			        	try{
			        		telephonyManagers[0] = (TelephonyManager)Reflect.invokeStaticNoArgs("android.telephony.TelephonyManager", "getFirst");
			        		if(telephonyManagers[0] == null) {
			        			// getDefault is tried for slot 0 when getFirst returns null.
			        			telephonyManagers[0] = (TelephonyManager)Reflect.invokeStaticNoArgs("android.telephony.TelephonyManager", "getDefault");
			        		}
			    	    	telephonyManagers[1] = (TelephonyManager)Reflect.invokeStaticNoArgs("android.telephony.TelephonyManager", "getSecondary");
			        	}
			       	 	catch(Exception e3) {
		    				Log.e(tag, e3.getMessage());
		    				Log.closeLogFile();
			       	 		// On this last failure slot 1 is cleared, while slot 0 keeps whatever
			       	 		// the attempt had already set.
			       	 		telephonyManagers[1] = null;
			            }
		        	}
		        }
	    	}
	    }
		// A slot at or past the array length gives null; for example, slot 2 on the two-entry
		// array.
		return ((telephonyManagers != null && telephonyManagers.length > slotPos) ? telephonyManagers[slotPos] : null);
    }

	@Override
	protected void initDefaults() {
		// Defaults: messages are matched by "phonetype" with values "0"/"1", and calls by "simnum"
		// with values "1"/"2".
		this.callLogExtraField = "simnum";
		this.msgExtraField = "phonetype";
		this.mmsExtraField = this.msgExtraField;
		this.msgNetwork1 = "0";
		this.mmsNetwork1 = this.msgNetwork1;
		this.msgNetwork2 = "1";
		this.mmsNetwork2 = this.msgNetwork2;
		this.callNetwork1 = "1";
		this.callNetwork2 = "2";


        // Without a "phonetype" column, messages are matched on "band" where the SMS table has it,
        // else on "sim_slot".
        if (CursorUtils.hasColumn(DualSimUtils.appContext, Telephony.Sms.CONTENT_URI, "phonetype") != 0) {
			// A hasColumn result of 0 is treated as the column being present, consistent with the
			// "phonetype" test above.
			if(CursorUtils.hasColumn(DualSimUtils.appContext, Telephony.Sms.CONTENT_URI, "band") == 0) {
				this.msgExtraField = "band";
				this.bandMode = true;
			} else {
				this.msgExtraField = "sim_slot";
				this.mmsExtraField = "sim_slot";
				this.simSlotMode = true;
			}
		}

		String model = DualSimUtils.getModel().toLowerCase();
        Uri callLogUri = CallLog.Calls.CONTENT_URI;
		// Only for these models, and only when the call log has a "sim_id" column, are calls
		// matched by sim_id with values "0"/"1". For example, "SM-G900F" qualifies through the
		// lowercase "g900" match.
		if (model.indexOf("g900") >= 0 || model.indexOf("gt-i9152") >= 0 || model.indexOf("sm-n910") >= 0) {
			if (CursorUtils.hasColumn(DualSimUtils.appContext, callLogUri, "sim_id") == 0) {
                this.callLogExtraField = "sim_id";
				this.callNetwork1 = "0";
				this.callNetwork2 = "1";
				this.simIdMode = true;
			}
		}
	}

}
