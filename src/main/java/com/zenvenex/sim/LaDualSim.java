/*
 * Dual-SIM handler that binds the "phone_msim" service through the msim package's ITelephonyMSim.
 * It reaches MSimTelephonyManager and MSimSmsManager by static getDefault calls through Reflect
 * and passes the slot index as an int to per-slot methods such as getSubscriberId, getSimState and
 * getSimSerialNumber. create() adds to the base checks a probe that a per-slot getSubscriberId
 * exists. initDefaults identifies both SIMs by sub_id values 0 and 1, and for the call log only it
 * may replace them with SIM serial numbers.
 */
package com.zenvenex.sim;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.android.internal.telephony.msim.ITelephonyMSim;
import com.zenvenex.commons.CursorUtils;
import com.zenvenex.commons.DualSimUtils;
import com.zenvenex.commons.Reflect;
import com.zenvenex.commons.ServiceManagerProxy;

public final class LaDualSim extends AbsDualSim{

    private Object msimSmsManager;
    private Object msimTelephonyManager;
   
    /**
     * AbsDualSim's constructor has already run initDefaults, which reaches getTelephonyManager
     * through getSimSerial, so these assignments clear what was stored then. The getters fetch
     * again on each call anyway.
     */
    public LaDualSim()
    {
        msimSmsManager = null;
        msimTelephonyManager = null;
    }

    @Override
    protected final Object getTelephonyStub(int pos)
    {
        // The slot is ignored because one multi-SIM binder serves both positions. A failed lookup
        // returns null, so create() rejects this class.
        return getITelephonyAlt();
    }

    private static ITelephonyMSim getITelephonyAlt()
    {
        ITelephonyMSim telephony = null;

        try
        {
            telephony = ITelephonyMSim.Stub.asInterface(ServiceManagerProxy.getService("phone_msim"));
        }
        catch (Throwable throwable) { }
        return telephony;
    }

    @Override
    public final SimCallHandler create(Context context, boolean flag)
    {
        SimCallHandler simcallhandler = super.create(context, flag);
        if(simcallhandler != null)
        {
            Object telephonyManager = getTelephonyManager(0);
            try
            {
                Object args[] = new Object[1];
                args[0] = Integer.valueOf(0);
                Reflect.invokeMethod(telephonyManager, "getSubscriberId", args);
            }
            catch (Throwable throwable)
            {
                // Only NoSuchMethodException drops the handler; any other Throwable from the probe
                // leaves it in place.
                if (throwable instanceof NoSuchMethodException)
                    simcallhandler = null;
            }
        }
        return simcallhandler;
    }

    @Override
    public final boolean directCall(Context context, String s, int slot)
    {
        boolean flag;
        Intent intent = new Intent();
        intent.setAction("android.intent.action.CALL");
        Uri uri = Uri.fromParts("tel", s, null);
        // FLAG_ACTIVITY_NEW_TASK is required when the context is not an
        // activity. Returns false if startActivity throws.
        intent.putExtra("subscription", slot);
        intent.setData(uri);
        intent.putExtra("Bluetooth", "true");
        intent.putExtra("Cdma_Supp", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try
        {
            context.startActivity(intent);
            flag = true;
        }
        catch(Throwable throwable)
        {
            flag = false;
        }
        return flag;
    }

    @Override
    public final int getPriority()
    {
        return 54;
    }

    @Override
    public final String getImsi(int pos, Context context)
    {
        String s;
        // Unlike the base class, slot 0 also goes through the reflective getSubscriberId(int); any
        // Throwable from the call gives null.
        Object obj = getTelephonyManager(pos);
            try
            {
                Object args[] = new Object[1];
                args[0] = Integer.valueOf(pos);
                s = (String)Reflect.invokeMethod(obj, "getSubscriberId", args);
            }
            catch(Throwable throwable)
            {
                throwable.printStackTrace();
                s = null;
            }
        return s;
    }


    @Override
    protected final Object getTelephonyManager(int pos)
    {
            try
            {
                // MSimTelephonyManager.getDefault is invoked again on every call and its result
                // stored. On failure the previously stored object, possibly null, is returned; the
                // slot is ignored.
                msimTelephonyManager = Reflect.invokeStaticMethodWithTypes("android.telephony.MSimTelephonyManager", "getDefault", (Object[]) null, (Class[]) null);
            }
            catch(Throwable throwable)
            {
                throwable.printStackTrace();
            }
        return msimTelephonyManager;
    }

    @Override
    public final String getSimOperator(int pos)
    {
        String s;
        Object obj = getTelephonyManager(pos);
        try
        {
            Object args[] = new Object[1];
            args[0] = Integer.valueOf(pos);
            s = (String)Reflect.invokeMethod(obj, "getSimOperator", args);
        }
        catch(Exception exception)
        {
            // Any Exception falls back to AbsDualSim.getSimOperator. That method uses this
            // override of getTelephonyManager, so it tries its Gemini and no-argument methods on
            // the same multi-SIM manager.
            s = super.getSimOperator(pos);
        }
        return s;
    }

    @Override
    protected final Object getSmsManagerStub(int pos)
    {
            try
            {
                // Same pattern as getTelephonyManager: refetched on every call, with the old value
                // kept on failure.
                msimSmsManager = Reflect.invokeStaticMethodWithTypes("android.telephony.MSimSmsManager", "getDefault", (Object[]) null, (Class[]) null);
             }
            catch(Throwable throwable)
            {
                throwable.printStackTrace();
            }
        return msimSmsManager;
    }




    private String getSimSerial(int simposition) {
        // Returns an empty string rather than null both for a thrown call and for a null serial,
        // so callers can test it with TextUtils.isEmpty.
        String serial = "";
        try {
            serial = (String) Reflect.invokeMethod(getTelephonyManager(simposition),
                    "getSimSerialNumber", new Object[]{Integer.valueOf(simposition)});
        } catch (Throwable localThrowable) {
            return serial;
        }
        if (serial == null)
            serial = "";
        return serial;
    }


    @Override
    protected final void initDefaults()
    {
        msgExtraField = "sub_id";
        mmsExtraField = "sub_id";
        callLogExtraField = "sub_id";
        msgNetwork1 = "0";
        mmsNetwork1 = "0";
        callNetwork1 = "0";
        msgNetwork2 = "1";
        mmsNetwork2 = "1";
        callNetwork2 = "1";
        String s = DualSimUtils.getModel();
        String manufacturer = DualSimUtils.getManufacturer();
        String s1 = "";
        String s2 = "";
        // fall back to SIM serial numbers when the call log does not use slot indices
        if(!CursorUtils.existsEither( DualSimUtils.appContext, android.provider.CallLog.Calls.CONTENT_URI, callLogExtraField, callNetwork1, callNetwork2))
        {
            s1 = getSimSerial(0);
            s2 = getSimSerial(1);
            // For example, when existsEither is false for "0" and "1" but true for two non-empty
            // serials, callNetwork1 and callNetwork2 become those serials. The message and MMS
            // values stay "0" and "1".
            if(!TextUtils.isEmpty(s1) && !TextUtils.isEmpty(s2) && CursorUtils.existsEither( DualSimUtils.appContext, android.provider.CallLog.Calls.CONTENT_URI, callLogExtraField, s1, s2))
            {
                callNetwork1 = s1;
                callNetwork2 = s2;
            }
        }
    }

    @Override
    public final boolean isSimReady(int i)
    {
        boolean flag=false;
        Object obj = getTelephonyManager(i);

            try
            {
                Object args[] = new Object[1];
                args[0] = Integer.valueOf(i);
                // True only when getSimState(slot) returns 5. Any Exception, including one from
                // unboxing a null result, gives false.
                int j = ((Integer)Reflect.invokeMethod(obj, "getSimState", args)).intValue();
                if(j != 5)
                    flag = false;
                else
                    flag = true;
            }
            catch(Exception exception)
            {
                flag=false;
            }
            return flag;
    }
    

}
