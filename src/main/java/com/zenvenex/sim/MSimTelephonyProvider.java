/*
 * Works through the MSimTelephonyManager and MSimSmsManager singletons, found by reflection and
 * cached, plus an ITelephonyMSim binder from the phone_msim service. Each per-slot call passes
 * simPos straight through, so slots 0 and 1 map to subscriptions 0 and 1. create keeps the
 * superclass handler unless the reflective getSubscriberId(int) method is missing. Records are
 * keyed by subtype or sub_id, with slot values "0" and "1".
 */
package com.zenvenex.sim;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zenvenex.commons.DualSimUtils;
import com.zenvenex.commons.Reflect;
import com.zenvenex.commons.ServiceManagerProxy;

public final class MSimTelephonyProvider extends AbsDualSim {
  private Object smsManager = null;
  private Object msimTelephonyManager = null;
  private com.android.internal.telephony.ITelephonyMSim msimPhone = null;

  @Override
  public final Object getTelephonyStub(int simPos) {
    // simPos is ignored, because one binder covers both slots.
    return obtainMsimPhone();
  }

  @Override
  public final SimCallHandler create(Context context, boolean flag) {
    SimCallHandler handler = super.create(context, flag);
    if (handler != null) {
      try {
        if (false) {
          throw (NoSuchMethodException) null;
        }
        // Only a NoSuchMethodException drops the handler. Other throwables leave it in place.
        Reflect.invokeMethod(getTelephonyManager(0), "getSubscriberId", new Object[] { Integer.valueOf(1) });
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
    // Only the lower-case subscription extra is set, unlike MSimProvider, which also sets
    // Subscription.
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
    // 16 sits between MSimProvider's 15 and MultiSimArrayProvider's 17.
    return 16;
  }

  @Override
  public final String getImsi(int simPos, Context context) {
    // Calls getSubscriberId(simPos) on the shared manager. The result is null on any failure.
    Object manager = getTelephonyManager(simPos);
    String imsi;
    try {
      imsi = (String)Reflect.invokeMethod(manager, "getSubscriberId", new Object[] { Integer.valueOf(simPos) });
    } catch (Throwable e) {
      imsi = null;
    }
    return imsi;
  }

  /**
   * Looks up phone_msim again on every call. If the lookup throws, the field keeps its earlier
   * binder, or null, and that value is returned.
   */
  private com.android.internal.telephony.ITelephonyMSim obtainMsimPhone() {
    com.android.internal.telephony.ITelephonyMSim previous = this.msimPhone;
    try {
      this.msimPhone = com.android.internal.telephony.ITelephonyMSim.Stub.asInterface(ServiceManagerProxy.getService("phone_msim"));
    } catch (Throwable e) {
      Object[] logArgs = new Object[4];
      logArgs[0] = this.tag;
      logArgs[1] = "getITelephonyMSim path=";
      logArgs[2] = DualSimUtils.getMsimInterfaceDescriptor();
      logArgs[3] = e;
    } 
    return this.msimPhone;
  }

  @Override
  public final Object getTelephonyManager(int simPos) {
    // Cached once non-null. A failed reflective getDefault leaves null, which is retried on the
    // next call.
    if (this.msimTelephonyManager == null) {
      try {
        this.msimTelephonyManager = Reflect.invokeStaticMethodWithTypes("android.telephony.MSimTelephonyManager", "getDefault", (Object[]) null, (Class[]) null);
      } catch (Throwable e) {
      } 
    }
    return this.msimTelephonyManager;
  }

  @Override
  public final Object getSmsManagerStub(int simPos) {
    if (this.smsManager == null) {
      try {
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
      // Ready only when getSimState(simPos) returns 5. Any exception prints its trace and reads as
      // not ready.
      ready = ((Integer)Reflect.invokeMethod(getTelephonyManager(simPos), "getSimState", new Object[] { Integer.valueOf(simPos) })).intValue() == 5;
    } catch (Exception e) {
      e.printStackTrace();
      ready = false;
    }
    return ready;
  }
}
