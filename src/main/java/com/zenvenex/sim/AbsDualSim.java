/*
 * Base for dual-SIM handlers. The constructor calls the subclass's initDefaults, which fills in
 * the column names and per-slot values used to tell the two SIMs apart in the call-log and message
 * stores. create() then accepts this object as a SimCallHandler only if stubs and managers resolve
 * for slots 0 and 1 and the store checks pass. Subclasses override the getters to supply multi-SIM
 * objects, which are mostly reached through Reflect.
 */
package com.zenvenex.sim;

import android.annotation.TargetApi;
import android.content.Context;
import android.provider.CallLog;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.android.internal.telephony.ISms;
import com.zenvenex.commons.CursorUtils;
import com.zenvenex.commons.DualSimUtils;
import com.zenvenex.commons.LogFile;
import com.zenvenex.commons.Reflect;
import com.zenvenex.commons.ServiceManagerProxy;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class AbsDualSim
  implements SimProvider, SimCallHandler
{
  protected final String tag = getClass().getSimpleName();
  protected String callNetwork1;
  protected String callNetwork2;
  private HashMap cache = new HashMap();
  protected String callLogExtraField;
  private Object lock = new Object();
  protected Map callLogSimIdToSlot = null;
  protected boolean enableCallLogRevert = false;
  protected boolean enableSmsLogRevert = false;
  protected String mmsExtraField = "";
  protected String mmsNetwork1;
  protected String mmsNetwork2;
  protected String msgExtraField;
  protected String msgNetwork1;
  protected String msgNetwork2;

  public AbsDualSim()
  {
    // initDefaults runs inside this constructor, before any subclass field initializer or
    // constructor body. It therefore cannot rely on subclass fields, and values it stores in them
    // may be overwritten right afterwards.
    initDefaults();
    toString();
  }

  public final int getAvailableSimCount()
  {
    ArrayList localArrayList = getAvailableSimPosList();
    return localArrayList != null ? localArrayList.size() : 0;
  }

  @Override
  public SimCallHandler create(Context paramContext, boolean paramBoolean)
  {
    AbsDualSim localAbsDualSim;
    try
    {
      // Each failed check leaves localAbsDualSim null, which short-circuits the later checks. The
      // object survives only if both slots yield a telephony stub, a telephony manager and an SMS
      // manager stub.
      if (getTelephonyStub(0) != null)
        localAbsDualSim = this;
      else
        localAbsDualSim = null;
      if ((localAbsDualSim != null) && (getTelephonyStub(1) == null))
        localAbsDualSim = null;
      if ((localAbsDualSim != null) && ((getTelephonyStub(1) == null) || (getTelephonyManager(0) == null) || (getTelephonyManager(1) == null) || (getSmsManagerStub(0) == null) || (getSmsManagerStub(1) == null)))
        localAbsDualSim = null;
      // When SMS reverting is ruled out, the answer also requires canRevertCallLog. When it is
      // allowed, this object is returned without the call-log check.
      if ((localAbsDualSim != null) && (!canRevertSms(paramContext, paramBoolean)))
      {
        getClass().getSimpleName();
        LogFile.close();
        // describe the telephony manager's methods
        for (Method localMethod : localAbsDualSim.getTelephonyManager(0).getClass().getMethods())
        {
          String modifiers = Modifier.toString(localMethod.getModifiers()) + " ";
          String returnType = String.valueOf(localMethod.getReturnType());
          String name = " " + localMethod.getName();
          String signature = modifiers + returnType + name + CursorUtils.describeParameterTypes(localMethod.getParameterTypes());
          LogFile.close();
        }
        return canRevertCallLog(paramContext) ? localAbsDualSim : null;
      }
    }
    catch (Exception localException)
    {
      // Any exception while probing, including one thrown by a subclass getter, makes the provider
      // decline the device.
      localException.printStackTrace();
      return null;
    }
    return localAbsDualSim;
  }

  protected final boolean canRevertCallLog(Context paramContext)
  {
    boolean bool = false;
    // All three fields must be set, matchColumnValue must not return -1, and hasColumn must return
    // neither -1 nor 1. For example, a match plus a hasColumn result of 0 gives true; any null
    // field gives false.
    if ((this.callLogExtraField != null) && (this.callNetwork1 != null) && (this.callNetwork2 != null)
        && (CursorUtils.matchColumnValue(paramContext, CallLog.Calls.CONTENT_URI, this.callLogExtraField, this.callNetwork1, this.callNetwork2) != -1))
    {
      int i = CursorUtils.hasColumn(paramContext, CallLog.Calls.CONTENT_URI, this.callLogExtraField);
      if ((i != -1) && (i != 1))
        bool = true;
    }
    return bool;
  }

  @TargetApi(19)
  protected final boolean canRevertSms(Context paramContext, boolean paramBoolean)
  {
    // Starts true, so missing fields or a false flag permit reverting; only a matchColumnValue
    // result of exactly 1 turns it off. Network 2 is passed before network 1 here, the opposite
    // order from canRevertCallLog.
    boolean bool = true;
    if ((this.msgExtraField != null) && (this.msgNetwork2 != null) && (this.msgNetwork1 != null) && (paramBoolean))
    {
      int i = CursorUtils.matchColumnValue(paramContext, Telephony.Sms.CONTENT_URI, this.msgExtraField, this.msgNetwork2, this.msgNetwork1);
      if (-1 != i)
      {
        if (1 == i)
          bool = false;
        else
          CursorUtils.hasColumn(paramContext, Telephony.Sms.CONTENT_URI, this.msgExtraField);
      }
    }
    return bool;
  }

  @Override
  public boolean directCall(Context context, String msg, int slot) {
	  // The base declines to place calls; the subclasses that target a slot override this.
	  return false;
  }


  public ArrayList getAvailableSimPosList()
  {
    ArrayList localArrayList = new ArrayList();
    // The list was just created, so this branch always runs and only slot 0 is probed. The list
    // therefore holds at most one entry, and getAvailableSimCount returns 0 or 1 wherever this
    // method is not overridden.
    if (localArrayList.size() <= 0)
    {
      try
      {
        if ((isSimReady(0)) || (DualSimUtils.isValidImsi(getImsi(0, DualSimUtils.appContext))))
          localArrayList.add(Integer.valueOf(0));
      }
      catch (Throwable localThrowable)
      {
      }
    }
    try
    {
      // When slot 0 was not added, get(0) throws and the catch leaves the list empty.
      String imsi = getImsi(((Integer)localArrayList.get(0)).intValue(), DualSimUtils.appContext);
      String emptyImsi = "";
      if ((DualSimUtils.isValidImsi(emptyImsi)) && (DualSimUtils.isValidImsi(imsi)) && (emptyImsi.equals(imsi)))
        localArrayList.remove(0);
    }
    catch (Throwable localThrowable)
    {
    }
    return localArrayList;
  }

  public String getDeviceId2(int paramInt)
  {
    // The position is not used; every slot gets the default TelephonyManager's device ID.
    return ((TelephonyManager)DualSimUtils.appContext.getSystemService("phone")).getDeviceId();
  }

  public String getImsi(int pos, Context context)
  {
    String s;
    // Positions -1 and 0 use DualSimUtils.getSubscriberId2. Other positions call
    // getSubscriberId(int) on the default TelephonyManager by reflection and yield null if that
    // fails.
    if (pos == -1 || pos == 0)
    {
        s = com.zenvenex.commons.DualSimUtils.getSubscriberId2();
    } else
    {
        try
        {
            TelephonyManager telephonymanager = (TelephonyManager)context.getSystemService("phone");
            Object args[] = new Object[1];
            args[0] = Integer.valueOf(pos);
            s = (String)Reflect.invokeMethod(telephonymanager, "getSubscriberId", args);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            s = null;
        }
    }
    return s;
  }

  protected Object getTelephonyStub(int paramInt)
  {
    // The slot argument is not used, so create() asks for the same service for both slots.
    return DualSimUtils.getTelephony();
  }

  protected Object getTelephonyManager(int paramInt)
  {
    return DualSimUtils.appContext.getSystemService("phone");
  }

  /**
   * Tries getSimOperatorNameGemini, getSimOperatorGemini, getSimOperatorName and getSimOperator in
   * that order, returning the first non-empty value. An exception in either Gemini call moves on to
   * the next one.
   */
  @Override
  public String getSimOperator(int pos)
  {
    String s;
    boolean empty;

    try
    {
        s = (String)Reflect.invokeMethod(getTelephonyManager(pos), "getSimOperatorNameGemini", new Object[] {
                Integer.valueOf(pos)
        });
        // Keeping emptiness in a flag lets both a null result and an exception fall through to the
        // next attempt.
        empty = TextUtils.isEmpty(s);
    }
    catch(Exception exception)
    {
        s = null;
        empty = true;
    }
    if (!empty)
        return s;

    try
    {
        s = (String)Reflect.invokeMethod(getTelephonyManager(pos), "getSimOperatorGemini", new Object[] {
                Integer.valueOf(pos)
        });
        if (!TextUtils.isEmpty(s))
            return s;
    }
    catch(Exception exception)
    {
    }

    try
    {
        // An empty getSimOperatorName result ends the search with an empty string. getSimOperator
        // is reached only when getSimOperatorName throws.
        s = (String)Reflect.invokeNoArg(getTelephonyManager(pos), "getSimOperatorName");
        if (!TextUtils.isEmpty(s))
            return s;
        return "";
    }
    catch(Exception exception)
    {
       try
       {
           return (String)Reflect.invokeNoArg(getTelephonyManager(pos), "getSimOperator");
       }
       catch(Exception fallbackException)
        { 
           return "";
        }
    }
}

  protected Object getSmsManagerStub(int paramInt)
  {
    ISms isms;

    try
    {
	// Binds the "isms" service for every slot; any Throwable yields null, which makes create()
	// reject the device.
	isms = ISms.Stub.asInterface(ServiceManagerProxy.getService("isms"));
    }
    catch (Throwable localThrowable)
    {
	localThrowable.printStackTrace();
	isms = null;
    }
    return isms;
  }

  public boolean isSimReady(int pos)
  {
      return false;
  }

  protected abstract void initDefaults();

  @Override
  public String toString()
  {
    return "AbsDaulSim{TAG='" + this.tag + "', mCallLogExtraField='" + this.callLogExtraField
        + "', mCallLogSimIdToSlot=" + this.callLogSimIdToSlot + ", mCallNetwork1='" + this.callNetwork1
        + "', mCallNetwork2='" + this.callNetwork2 + "', mEnableCallLogRevert=" + this.enableCallLogRevert
        + ", mEnableSmsLogRevert=" + this.enableSmsLogRevert + ", mMMsNetwork1='" + this.mmsNetwork1
        + "', mMMsNetwork2='" + this.mmsNetwork2 + "', mMmsExtraField='" + this.mmsExtraField
        + "', mMsgExtraField='" + this.msgExtraField + "', mMsgNetwork1='" + this.msgNetwork1
        + "', mMsgNetwork2='" + this.msgNetwork2 + "'}";
  }
}
