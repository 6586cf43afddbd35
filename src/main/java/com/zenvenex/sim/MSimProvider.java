/*
 * Drives two SIMs through one lazily cached TelephonyManager, calling its slot-indexed methods by
 * reflection, and uses the MSimSmsManager default for SMS. create keeps the superclass handler
 * only if getSubscriberId(int) exists on that manager. Call, message and MMS records are keyed by
 * subtype or sub_id, with slot values "0" and "1".
 */
package com.zenvenex.sim;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.zenvenex.commons.DualSimUtils;
import com.zenvenex.commons.Reflect;
import com.zenvenex.commons.ServiceManagerProxy;

public final class MSimProvider extends AbsDualSim {
  private Object smsManager = null;
  private TelephonyManager telephonyManager = null;
  /**
   * Cached ITelephony from the phone service, shared by both slots.
   */
  private com.android.internal.telephony.ITelephony phoneInterface = null;

  @Override
  public final Object getTelephonyStub(int simPos) {
    if (this.phoneInterface == null) {
      this.phoneInterface = com.android.internal.telephony.ITelephony.Stub.asInterface(ServiceManagerProxy.getService("phone"));
    }
    return this.phoneInterface;
  }

  @Override
  public final Object getTelephonyManager(int simPos) {
    return obtainTelephonyManager();
  }

  @Override
  public final SimCallHandler create(Context context, boolean flag) {
    SimCallHandler handler = super.create(context, flag);
    if (handler != null) {
      try {
        if (false) {
          throw (NoSuchMethodException) null;
        }
        // Probe: only a NoSuchMethodException drops the handler. Any other throwable, such as a
        // failure inside the call, keeps it.
        Reflect.invokeMethod(obtainTelephonyManager(), "getSubscriberId", new Object[] { Integer.valueOf(1) });
      } catch (NoSuchMethodException e) {
        String tag = this.tag;
        handler = null;
      } catch (Throwable e) {
        String tag = this.tag;
      } 
    } 
    return handler;
  }

  @Override
  public final boolean directCall(Context context, String number, int simPos) {
    boolean started = true;
    Intent intent = new Intent("android.intent.action.CALL", Uri.fromParts("tel", number, null));
    // The slot index goes in under both capitalisations of the subscription extra.
    intent.putExtra("Subscription", simPos);
    intent.putExtra("subscription", simPos);
    // FLAG_ACTIVITY_NEW_TASK is needed when the context is not an Activity.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      context.startActivity(intent);
    } catch (Throwable e) {
      started = false;
    }
    return started;
  }

  @Override
  public final int getPriority() {
    // Fixed at 15, the lowest of these providers.
    return 15;
  }

  @Override
  public final String getImsi(int simPos, Context context) {
    TelephonyManager manager = obtainTelephonyManager();
    String imsi;
    try {
      imsi = (String)Reflect.invokeMethod(manager, "getSubscriberId", new Object[] { Integer.valueOf(simPos) });
    } catch (Throwable e) {
      imsi = null;
    }
    return imsi;
  }

  private TelephonyManager obtainTelephonyManager() {
    // Cached once non-null. A throwing or null fetch is retried on the next call.
    if (this.telephonyManager == null) {
      try {
        this.telephonyManager = ((TelephonyManager)DualSimUtils.appContext.getSystemService("phone"));
      } catch (Throwable e) {
      }
    }
    return this.telephonyManager;
  }

  @Override
  public final Object getSmsManagerStub(int simPos) {
    if (this.smsManager == null) {
      try {
        // One MSimSmsManager instance serves every slot. A null result is retried on later calls.
        this.smsManager = Reflect.invokeStaticMethodWithTypes("android.telephony.MSimSmsManager", "getDefault", (Object[]) null, (Class[]) null);
      } catch (Throwable e) {
      } 
    }
    return this.smsManager;
  }

  @Override
  protected final void initDefaults() {
    this.callLogExtraField = "subtype";
    this.msgExtraField = "sub_id";
    this.mmsExtraField = "sub_id";
    this.msgNetwork1 = "0";
    this.mmsNetwork1 = "0";
    this.callNetwork1 = "0";
    this.msgNetwork2 = "1";
    this.mmsNetwork2 = "1";
    this.callNetwork2 = "1";
  }

  @Override
  public final boolean isSimReady(int simPos) {
    boolean ready;
    try {
      // simPos goes straight to getSimState. Any exception, including one from a null manager,
      // prints its trace and reads as not ready.
      ready = ((Integer)Reflect.invokeMethod(obtainTelephonyManager(), "getSimState", new Object[] { Integer.valueOf(simPos) })).intValue() == 5;
    } catch (Exception e) {
      e.printStackTrace();
      ready = false;
    }
    return ready;
  }
}
