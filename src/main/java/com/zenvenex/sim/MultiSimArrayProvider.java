/*
 * Keeps one object per slot: ITelephony binders from the phone0 and phone1 services, and
 * TelephonyManager and SmsManager instances from per-slot getDefault(int) factories. All are
 * fetched by reflection into two-element arrays on first use. Slot calls index these arrays, so
 * each slot's manager answers for that slot alone. There is no create override, so the superclass
 * alone decides acceptance.
 */
package com.zenvenex.sim;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.zenvenex.commons.Reflect;
import com.zenvenex.commons.ServiceManagerProxy;

public final class MultiSimArrayProvider extends AbsDualSim {
  private SmsManager[] smsManagers = null;
  private TelephonyManager[] telephonyManagers = null;
  /**
   * Each array is allocated before its entries are filled and is never rebuilt. An entry left null
   * by a failed lookup stays null.
   */
  private com.android.internal.telephony.ITelephony[] phones = null;

  @Override
  public final Object getTelephonyStub(int simPos) {
    return getPhoneForSlot(simPos);
  }

  @Override
  public final Object getTelephonyManager(int simPos) {
    return getTelephonyManagerForSlot(simPos);
  }

  @Override
  public final boolean directCall(Context context, String number, int simPos) {
    boolean started = true;
    Intent intent = new Intent("android.intent.action.CALL", Uri.fromParts("tel", number, null));
    // Both capitalisations of the subscription extra carry the slot index.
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
    return 17;
  }

  @Override
  public final String getImsi(int simPos, Context context) {
    TelephonyManager manager = getTelephonyManagerForSlot(simPos);
    String imsi;
    try {
      // No slot argument is passed, because the manager already belongs to the slot. A null
      // manager or a failed call yields null.
      imsi = (String) Reflect.invokeNoArg(manager, "getSubscriberId");
    } catch (Throwable e) {
      imsi = null;
    }
    return imsi;
  }

  private com.android.internal.telephony.ITelephony getPhoneForSlot(int simPos) {
    if (this.phones == null) {
      this.phones = new com.android.internal.telephony.ITelephony[2];
      try {
        // If the phone0 lookup throws, phone1 is never tried and both entries stay null.
        this.phones[0] = com.android.internal.telephony.ITelephony.Stub.asInterface(ServiceManagerProxy.getService("phone0"));
        this.phones[1] = com.android.internal.telephony.ITelephony.Stub.asInterface(ServiceManagerProxy.getService("phone1"));
      } catch (Throwable e) {
      } 
    } 
    // No bounds check here: a simPos outside 0 and 1 throws ArrayIndexOutOfBoundsException.
    return this.phones[simPos];
  }

  private TelephonyManager getTelephonyManagerForSlot(int simPos) {
    if (this.telephonyManagers == null) {
      try {
        this.telephonyManagers = new TelephonyManager[2];
        this.telephonyManagers[0] = (TelephonyManager) Reflect.invokeStaticMethod("android.telephony.TelephonyManager", "getDefault", new Object[] { Integer.valueOf(0) });
        this.telephonyManagers[1] = (TelephonyManager) Reflect.invokeStaticMethod("android.telephony.TelephonyManager", "getDefault", new Object[] { Integer.valueOf(1) });
      } catch (Throwable e) {
      } 
    }
    // Unlike getPhoneForSlot, an out-of-range simPos such as 2 or -1 returns null here.
    if ((this.telephonyManagers != null) && (simPos >= 0) && (this.telephonyManagers.length > simPos)) {
      return this.telephonyManagers[simPos];
    }
    return null;
  }

  @Override
  public final Object getSmsManagerStub(int simPos) {
    if (this.smsManagers == null) {
      try {
        this.smsManagers = new SmsManager[2];
        this.smsManagers[0] = ((SmsManager)Reflect.invokeStaticMethod("android.telephony.SmsManager", "getDefault", new Object[] { Integer.valueOf(0) }));
        this.smsManagers[1] = ((SmsManager)Reflect.invokeStaticMethod("android.telephony.SmsManager", "getDefault", new Object[] { Integer.valueOf(1) }));
      } catch (Throwable e) {
      } 
    }
    // Returns the whole two-element array whatever simPos is, not a single manager.
    return this.smsManagers;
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
      // The slot's own manager still receives simPos through getSimState(int). A null manager or a
      // failure means not ready.
      ready = ((Integer) Reflect.invokeMethod(getTelephonyManagerForSlot(simPos), "getSimState", new Object[] { Integer.valueOf(simPos) })).intValue() == 5;
    } catch (Exception e) {
      e.printStackTrace();
      ready = false;
    }
    return ready;
  }
}
