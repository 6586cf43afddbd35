/*
 * Dual-SIM handler over the "phone_msim" binder, typed by
 * com.android.internal.telephony.ITelephonyMSim. It also uses MSimTelephonyManager and
 * MSimSmsManager obtained by reflective getDefault calls, and its per-slot methods receive the
 * slot index as an int. create() keeps the base checks and also requires a per-slot
 * getSubscriberId. The telephony manager is fetched anew on each call, whereas the SMS manager is
 * kept once obtained. initDefaults uses sub_id values 0 and 1 for every store and reverses the
 * call-log pair for one device model.
 */
package com.zenvenex.sim;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.android.internal.telephony.ITelephonyMSim;
import com.zenvenex.commons.DualSimUtils;
import com.zenvenex.commons.Reflect;
import com.zenvenex.commons.ServiceManagerProxy;

public final class MsimDualSim extends AbsDualSim{

    private Object msimSmsManager;
    private Object msimTelephonyManager;
   
    public MsimDualSim()
    {
        msimSmsManager = null;
        msimTelephonyManager = null;
    }

    @Override
    protected final Object getTelephonyStub(int pos)
    {
        // The slot is ignored because both positions share one binder. Any Throwable during the
        // lookup returns null, so create() rejects this class.
        return getITelephonyMsim();
    }

    @Override
    public final SimCallHandler create(Context context, boolean flag)
    {
        // All AbsDualSim checks run first; the extra probe below runs only when they accepted the
        // device.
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
                // no per-slot getSubscriberId: not usable as an MSim device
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
        // The slot travels in "subscription". FLAG_ACTIVITY_NEW_TASK is
        // required when the context is not an activity. Returns false if startActivity throws.
        Intent intent = new Intent();
        intent.setAction("android.intent.action.CALL");
        Uri uri = Uri.fromParts("tel", s, null);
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
        return 53;
    }

    @Override
    public final String getImsi(int pos, Context context)
    {
        String s;
        // Here slot 0 also uses the reflective getSubscriberId(int), unlike the base class; any
        // Throwable gives null.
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

    private ITelephonyMSim getITelephonyMsim()
    {
        ITelephonyMSim iTelephonyMsim;
        try
        {
            iTelephonyMsim = ITelephonyMSim.Stub.asInterface(ServiceManagerProxy.getService("phone_msim"));
        }
        catch(Throwable throwable)
        {
            Object logArgs[] = new Object[4];
            logArgs[0] = tag;
            logArgs[1] = "getITelephonyMSim path=";
            logArgs[2] = DualSimUtils.getMsimInterfaceDescriptor();
            logArgs[3] = throwable;
            iTelephonyMsim = null;
        }
        return iTelephonyMsim;
    }

    @Override
    protected final Object getTelephonyManager(int pos)
    {
        try
        {
            // getDefault is invoked again on every call. When it fails, the object from an earlier
            // successful call, or null, is returned.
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
                // Any Exception falls back to AbsDualSim.getSimOperator. That method calls this
                // class's getTelephonyManager, so it tries the Gemini and no-argument methods on
                // the same multi-SIM manager.
                s = super.getSimOperator(pos);
            }
        
        return s;
    }

    @Override
    protected final Object getSmsManagerStub(int pos)
    {
        // Fetched only while still null: once obtained it is reused, and a failed fetch is retried
        // on the next call.
        if(msimSmsManager == null)
            try
            {
                msimSmsManager = Reflect.invokeStaticMethodWithTypes("android.telephony.MSimSmsManager", "getDefault", (Object[]) null, (Class[]) null);
            }
            catch(Throwable throwable)
            {
                throwable.printStackTrace();
            }
        return msimSmsManager;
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
        // Without both a model and a manufacturer string the 0/1 defaults stay. The model is
        // lowercased before matching; the manufacturer is lowercased only inside the check.
        if(s == null || manufacturer == null)
            return;
        s = s.toLowerCase();
        // this model numbers the call-log networks the other way round
        if(manufacturer.toLowerCase().indexOf("changhong") >= 0 && s.indexOf("changhongc600") >= 0)
        {
            // Example: a matching manufacturer plus a lowercased model containing the searched
            // substring gives callNetwork1 "1" and callNetwork2 "0". The message and MMS values
            // keep "0" and "1".
            callNetwork1 = "1";
            callNetwork2 = "0";
        }
    }

    @Override
    public final boolean isSimReady(int i)
    {
        boolean flag=false;
        Object obj = getTelephonyManager(i);

        // A null manager returns false without attempting reflection. Otherwise only a
        // getSimState(slot) result of 5 gives true, and any Exception gives false.
        if(obj!= null ){
            try
            {
                Object args[] = new Object[1];
                args[0] = Integer.valueOf(i);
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
        else{
            return flag;
        }
    }
    

}
