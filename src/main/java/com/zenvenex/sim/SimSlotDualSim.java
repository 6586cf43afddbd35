/*
 * Dual-SIM handler that binds the "phone_msim" service through the msim package's ITelephonyMSim.
 * It gets MSimTelephonyManager and MSimSmsManager by reflective getDefault calls, caching the
 * binder and the telephony manager once they are non-null. initDefaults prefers a sim_slot_type
 * call-log column with values 0 and 1, falling back to sub_id, while messages and MMS use sub_id
 * values 1 and 2. directCall repeats the chosen slot under several intent extras.
 */
package com.zenvenex.sim;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.CallLog;

import com.android.internal.telephony.msim.ITelephonyMSim;
import com.zenvenex.commons.CursorUtils;
import com.zenvenex.commons.DualSimUtils;
import com.zenvenex.commons.Reflect;
import com.zenvenex.commons.ServiceManagerProxy;

public final class SimSlotDualSim extends AbsDualSim
{
  /**
   * These initializers run after AbsDualSim's constructor has called initDefaults; initDefaults
   * here does not touch them.
   */
  private Object msimSmsManager = null;
  private Object msimTelephonyManager = null;
  private ITelephonyMSim iTelephonyMsim = null;

  @Override
  protected final Object getTelephonyStub(int paramInt)
  {
    return getITelephonyMsim();
  }

  @Override
  public final SimCallHandler create(Context paramContext, boolean paramBoolean)
  {
    SimCallHandler localSimCallHandler = super.create(paramContext, paramBoolean);
    if (localSimCallHandler != null)
    {
      Object localObject1 = getTelephonyManager(0);
      try
      {
        Object[] arrayOfObject2 = new Object[1];
        arrayOfObject2[0] = Integer.valueOf(0);
        Reflect.invokeMethod(localObject1, "getSubscriberId", arrayOfObject2);
      }
      catch (Throwable localThrowable)
      {
        // Only NoSuchMethodException rejects the device; other failures of the probe keep the
        // handler.
        if (localThrowable instanceof NoSuchMethodException)
          localSimCallHandler = null;
      }
    }
    return localSimCallHandler;
  }

  @Override
  public final boolean directCall(Context paramContext, String paramString, int paramInt)
  {
    // Starts true, so false is returned only when startActivity throws.
    boolean bool = true;
    Uri localUri = Uri.fromParts("tel", paramString, null);
    Intent localIntent = new Intent("android.intent.action.CALL", localUri);
    // The slot goes into subscription, SPECIFIED_SUB and com.android.phone.extra.slot, with
    // com.android.phone.force.slot set to true.
    localIntent.putExtra("subscription", paramInt);
    localIntent.putExtra("SPECIFIED_SUB", paramInt);
    localIntent.putExtra("com.android.phone.force.slot", true);
    localIntent.putExtra("com.android.phone.extra.slot", paramInt);
    localIntent.putExtra("Bluetooth", "true");
    // FLAG_ACTIVITY_NEW_TASK is required when the context is not
    // an activity.
    localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try
    {
      paramContext.startActivity(localIntent);
    }
    catch (Throwable localThrowable)
    {
      bool = false;
    }
    return bool;
  }

  @Override
  public final int getPriority()
  {
    return 29;
  }

  @Override
  public final String getImsi(int paramInt, Context paramContext)
  {
    String str = null;
    Object localObject = getTelephonyManager(paramInt);
    try
    {
      Object[] arrayOfObject = new Object[1];
      arrayOfObject[0] = Integer.valueOf(paramInt);
      str = (String)Reflect.invokeMethod(localObject, "getSubscriberId", arrayOfObject);
    }
    catch (Throwable localThrowable)
    {
      // Any Throwable yields null, without logging.
      str = null;
    }
    return str;
  }

  private ITelephonyMSim getITelephonyMsim()
  {
    ITelephonyMSim localObject = null;
    try
    {
      // The bound interface is cached. While the field is null each call retries the lookup, and a
      // Throwable leaves the result null.
      if (this.iTelephonyMsim != null)
      {
        localObject = this.iTelephonyMsim;
      }
      else
      {
        this.iTelephonyMsim = ITelephonyMSim.Stub.asInterface(ServiceManagerProxy.getService("phone_msim"));
        localObject = this.iTelephonyMsim;
      }
    }
    catch (Throwable localThrowable)
    {
      
      Object[] arrayOfObject = new Object[4];
      arrayOfObject[0] = this.tag;
      arrayOfObject[1] = "getITelephonyMSim path=";
      arrayOfObject[2] = DualSimUtils.getMsimInterfaceDescriptor();
      arrayOfObject[3] = localThrowable;
      
    }
    return localObject;
  }

  @Override
  protected final Object getTelephonyManager(int paramInt)
  {
    // Cached once non-null; a failed fetch is silent and retried on the next call. The slot is
    // ignored.
    if (this.msimTelephonyManager == null)
      try
      {
        this.msimTelephonyManager = Reflect.invokeStaticMethodWithTypes("android.telephony.MSimTelephonyManager", "getDefault", (Object[]) null, (Class[]) null);
      }
      catch (Throwable localThrowable)
      {
      }
    return this.msimTelephonyManager;
  }

  @Override
  public final String getSimOperator(int paramInt)
  {
    String str;
    Object localObject = getTelephonyManager(paramInt);
    try
    {
      Object[] arrayOfObject = new Object[1];
      arrayOfObject[0] = Integer.valueOf(paramInt);
      str = (String)Reflect.invokeMethod(localObject, "getSimOperator", arrayOfObject);
    }
    catch (Exception localException)
    {
      // Any Exception falls back to AbsDualSim.getSimOperator, which reuses this cached manager
      // for its Gemini and no-argument attempts.
      str = super.getSimOperator(paramInt);
    }
    return str;
  }

  @Override
  protected final Object getSmsManagerStub(int paramInt)
  {
    try
    {
      // Unlike the telephony manager, this is fetched on every call. The previous value, or null,
      // is returned when getDefault fails.
      this.msimSmsManager = Reflect.invokeStaticMethodWithTypes("android.telephony.MSimSmsManager", "getDefault", (Object[]) null, (Class[]) null);
    }
    catch (Throwable localThrowable)
    {
    }
    return this.msimSmsManager;
  }

  @Override
  protected final void initDefaults()
  {
    this.callLogExtraField = "sim_slot_type";
    this.msgExtraField = "sub_id";
    this.mmsExtraField = "sub_id";
    this.callNetwork1 = "0";
    this.callNetwork2 = "1";
    this.msgNetwork1 = "1";
    this.mmsNetwork1 = "1";
    this.msgNetwork2 = "2";
    this.mmsNetwork2 = "2";
    // Any hasColumn result other than 0 switches the call-log column to sub_id. With a result of
    // 0, sim_slot_type stays, and canRevertCallLog also accepts a hasColumn result of 0 later.
    if (CursorUtils.hasColumn(DualSimUtils.appContext, CallLog.Calls.CONTENT_URI, this.callLogExtraField) != 0)
      this.callLogExtraField = "sub_id";
  }

  @Override
  public final boolean isSimReady(int paramInt)
  {
    Object localObject = getTelephonyManager(paramInt);
    boolean bool;
    try
    {
      Object[] arrayOfObject = new Object[1];
      arrayOfObject[0] = Integer.valueOf(paramInt);
      // True only when getSimState(slot) returns 5; any Exception is printed and gives false.
      if (((Integer)Reflect.invokeMethod(localObject, "getSimState", arrayOfObject)).intValue() == 5)
        bool = true;
      else
        bool = false;
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
      bool = false;
    }
    return bool;
  }
}
