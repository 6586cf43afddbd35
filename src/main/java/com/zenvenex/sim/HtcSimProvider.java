/*
 * Reaches two SIM slots through one shared TelephonyManager and reflective ...Ext methods that
 * take a per-slot phone type instead of the slot index. The constructor chooses record columns and
 * slot values from the lowercased model string and the SMS table columns. getPhoneTypeOrDefault
 * turns a slot into the phone type that getImsi, getDeviceId2, isSimReady, directCall and create
 * pass on, falling back to defaultSlot or fallbackSlot when the device query fails. create accepts
 * this provider only if a reflective probe succeeds and the two slots show distinct device IDs or
 * the model matches a fixed list.
 */
package com.zenvenex.sim;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.android.internal.telephony.ISms;
import com.zenvenex.commons.CursorUtils;
import com.zenvenex.commons.DualSimUtils;
import com.zenvenex.commons.Reflect;
import com.zenvenex.commons.ServiceManagerProxy;

import java.util.ArrayList;

public final class HtcSimProvider extends AbsDualSim {
  /**
   * Phone type used for slot 0 when the device query fails. It starts at 1, like callNetwork1's
   * default, and becomes 2 on CDMA-style models.
   */
  private int defaultSlot = 1;
  /**
   * Phone type used for every slot other than 0 when the query fails. It is 5 by default and 1 on
   * CDMA-style models.
   */
  private int fallbackSlot = 5;
  /**
   * Holds the last manager fetched by obtainTelephonyManager. It is returned only when a later
   * fetch throws.
   */
  private TelephonyManager telephonyManager = null;

  @Override
  public final Object getTelephonyStub(int simPos) {
    // Both slots get the same ITelephony. simPos is ignored, and the service is looked up again on
    // every call.
    return com.android.internal.telephony.ITelephony.Stub.asInterface(ServiceManagerProxy.getService("phone"));
  }

  @Override
  public final Object getTelephonyManager(int simPos) {
    return obtainTelephonyManager(simPos);
  }

  public HtcSimProvider() {
    String model = DualSimUtils.getModel();
    String lowerModel = "";
    boolean cdmaModel = false;
    // A null model leaves lowerModel empty, so no model test below can match. Only the column
    // check near the end can then change the fields.
    if (model != null) {
      lowerModel = model.toLowerCase();
      lowerModel.indexOf("809d");
      // A match on any listed fragment anywhere in the lowercased model sets cdmaModel.
      if ((lowerModel.indexOf("t528d") >= 0) || (lowerModel.indexOf("t328d") >= 0) || (lowerModel.indexOf("z510d") >= 0) || (lowerModel.indexOf("802d") >= 0) || (lowerModel.indexOf("jeldd") >= 0) || (lowerModel.indexOf("x720d") >= 0) || (lowerModel.indexOf("t329d") >= 0) || (lowerModel.indexOf("609d") >= 0) || (lowerModel.indexOf("t327d") >= 0) || (lowerModel.indexOf("603e") >= 0)) {
        cdmaModel = true;
      }
    }
    // Other "d" models count as CDMA when the SMS table has an is_cdma_format column
    if ((!cdmaModel) && (lowerModel.endsWith("d")) && (CursorUtils.hasColumn(DualSimUtils.appContext, Telephony.Sms.CONTENT_URI, "is_cdma_format") == 0)) {
      cdmaModel = true;
    }
    // CDMA-style values: messages are keyed by is_cdma_format, with "1" for the first slot and "0"
    // for the second. Calls and MMS use "2" and "1". The fallback phone types become 2 and 1.
    if (cdmaModel)
    {
      msgExtraField = "is_cdma_format";
      msgNetwork1 = "1";
      msgNetwork2 = "0";
      callNetwork1 = "2";
      mmsNetwork1 = "2";
      callNetwork2 = "1";
      mmsNetwork2 = "1";
      this.defaultSlot = 2;
      this.fallbackSlot = 1;
    }
    // On SDK 17 and above, the call values become "10" and "11" for every model, replacing the
    // CDMA-style call values. Three model fragments also switch messages to is_cdma_format with
    // "0" and "1", the reverse of the CDMA-style order.
    if (DualSimUtils.getSdkVersion() >= 17)
    {
      callNetwork1 = "10";
      callNetwork2 = "11";
      if ((lowerModel.indexOf("802w") >= 0) || (lowerModel.indexOf("802t") >= 0) || (lowerModel.indexOf("d816w") >= 0))
      {
        msgExtraField = "is_cdma_format";
        msgNetwork1 = "0";
        msgNetwork2 = "1";
      }
    }
    // Any model not yet on is_cdma_format switches to it, with "0" and "1", when hasColumn returns
    // non-zero for sim_slot and 0 for is_cdma_format.
    if ((!this.msgExtraField.equals("is_cdma_format")) && (CursorUtils.hasColumn(DualSimUtils.appContext, Telephony.Sms.CONTENT_URI, "sim_slot") != 0) && (CursorUtils.hasColumn(DualSimUtils.appContext, Telephony.Sms.CONTENT_URI, "is_cdma_format") == 0))
    {
      msgExtraField = "is_cdma_format";
      msgNetwork1 = "0";
      msgNetwork2 = "1";
    }
  }

  /**
   * Zero counts as a failure too. Example: on a non-CDMA model whose queries fail, slot 0 resolves
   * to 1 and slot 1 resolves to 5.
   */
  private int getPhoneTypeOrDefault(int simPos) {
    int phoneType = queryPhoneType(simPos);
    if (phoneType <= 0)
    {
      if (simPos == 0) {
        phoneType = this.defaultSlot;
      } else {
        phoneType = this.fallbackSlot;
      }
    }
    return phoneType;
  }

  /**
   * Slot 0 asks for getMainPhoneType and every other slot for getSubPhoneType. A null manager, a
   * missing method or a null or non-Integer result all end in -1.
   */
  private int queryPhoneType(int simPos) {
    TelephonyManager manager = obtainTelephonyManager(simPos);
    try {
      if (manager != null)
      {
        Object phoneType;
        if (simPos == 0) {
          phoneType = Reflect.invokeNoArg(manager, "getMainPhoneType");
        } else {
          phoneType = Reflect.invokeNoArg(manager, "getSubPhoneType");
        }
        return ((Integer)phoneType).intValue();
      }
    }
    catch (Exception e) {}
    return -1;
  }

  @Override
  public final SimCallHandler create(Context context, boolean flag)
  {
    boolean modelMatched = true;
    SimCallHandler handler = super.create(context, flag);
    if (handler != null) {
      try
      {
        if (false) {
          throw (NoSuchMethodException) null;
        }
        // Probe for the Ext API using slot 0's phone type. A throw here or in any later step makes
        // create return null.
        Reflect.invokeMethod(obtainTelephonyManager(0), "getSubscriberIdExt", new Object[] { Integer.valueOf(getPhoneTypeOrDefault(0)) });
        if (handler != null)
        {
          String deviceId1 = getDeviceId2(0);
          String deviceId2 = getDeviceId2(1);
          // Two non-empty, different device IDs accept the provider at once. Equal or missing IDs
          // fall through to the model list; for example, both slots reporting the same ID still
          // need a listed model.
          if (!TextUtils.isEmpty(deviceId1) && !TextUtils.isEmpty(deviceId2) && !deviceId1.equals(deviceId2)) {
            return this;
          }
          String model = DualSimUtils.getModel();
          if (model != null)
          {
            String lowerModel = model.toLowerCase();
            // The model must contain one of these fragments. A null model, or no match, means null
            // is returned.
            if ((lowerModel.indexOf("609d") < 0) && (lowerModel.indexOf("603e") < 0) && (lowerModel.indexOf("809d") < 0) && (lowerModel.indexOf("802d") < 0) && (lowerModel.indexOf("802w") < 0) && (lowerModel.indexOf("802t") < 0) && (lowerModel.indexOf("d816w") < 0) && (lowerModel.indexOf("d816d") < 0)) {
              modelMatched = false;
            }
          } else {
            modelMatched = false;
          }
          if (modelMatched) {
            return this;
          }
        }
      }
      catch (NoSuchMethodException e)
      {
        return null;
      }
      catch (Throwable e)
      {
      }
    }
    return null;
  }

  @Override
  public final boolean directCall(Context context, String number, int simPos)
  {
    Intent intent = new Intent("android.intent.action.CALL", Uri.fromParts("tel", number, null));
    // The extra carries the phone type, not callNetwork1 or callNetwork2. On a CDMA-style model
    // with failing queries, slot 0 dials with 2.
    String phoneType = String.valueOf(getPhoneTypeOrDefault(simPos));
    // FLAG_ACTIVITY_NEW_TASK is required when the context is not an Activity.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    boolean started = false;
    try
    {
      intent.putExtra(this.callLogExtraField, Integer.parseInt(phoneType));
      context.startActivity(intent);
      started = true;
    }
    catch (Throwable e)
    {
    }
    return started;
  }

  @Override
  public final ArrayList getAvailableSimPosList()
  {
    ArrayList list = new ArrayList();
    // Only slots 0 and 1 are checked, in that order. A slot is listed when its ICC state reads
    // ready and DualSimUtils accepts its IMSI, so the list may be empty.
    for (int simPos = 0; simPos < 2; simPos++) {
      if ((isSimReady(simPos)) && (DualSimUtils.isValidImsi(getImsi(simPos, DualSimUtils.appContext)))) {
        list.add(Integer.valueOf(simPos));
      }
    }
    return list;
  }

  @Override
  public final int getPriority()
  {
    return 20;
  }

  @Override
  public final String getDeviceId2(int simPos)
  {
    TelephonyManager manager = obtainTelephonyManager(simPos);
    String deviceId = null;
    try
    {
      // Passes the phone type, not simPos, to getDeviceIdExt. The result is null when the call or
      // the cast fails.
      deviceId = (String)Reflect.invokeMethod(manager, "getDeviceIdExt", new Object[] { Integer.valueOf(getPhoneTypeOrDefault(simPos)) });
    }
    catch (Throwable e) {}
    return deviceId;
  }

  @Override
  public final String getImsi(int simPos, Context context)
  {
    TelephonyManager manager = obtainTelephonyManager(simPos);
    String imsi = null;
    try
    {
      imsi = (String)Reflect.invokeMethod(manager, "getSubscriberIdExt", new Object[] { Integer.valueOf(getPhoneTypeOrDefault(simPos)) });
    }
    catch (Throwable e) {}
    return imsi;
  }

  private TelephonyManager obtainTelephonyManager(int simPos)
  {
    // simPos is unused. Every call fetches the one system telephony service again and caches it.
    TelephonyManager previous = this.telephonyManager;
    try
    {
      this.telephonyManager = ((TelephonyManager)DualSimUtils.appContext.getSystemService("phone"));
      return this.telephonyManager;
    }
    catch (Throwable e)
    {
      // The manager fetched last, or null, stands when this fetch fails.
      return previous;
    }
  }

  @Override
  public final String getSimOperator(int simPos)
  {
    TelephonyManager manager = obtainTelephonyManager(simPos);
    String operator;
    try
    {
      // Operator lookups pass the raw slot index, unlike the Ext ID calls. They try
      // getSimOperator(int), then getSimOperatorExt(int), then the superclass.
      operator = (String)Reflect.invokeMethod(manager, "getSimOperator", new Object[] { Integer.valueOf(simPos) });
    }
    catch (Exception e)
    {
      try
      {
        operator = (String)Reflect.invokeMethod(manager, "getSimOperatorExt", new Object[] { Integer.valueOf(simPos) });
      }
      catch (Exception e2)
      {
        operator = super.getSimOperator(simPos);
      }
    }
    return operator;
  }

  @Override
  public final Object getSmsManagerStub(int simPos)
  {
    ISms smsStub = null;
    try
    {
      // One ISms binder from the isms service serves every slot. The result is null if the lookup
      // throws.
      smsStub = com.android.internal.telephony.ISms.Stub.asInterface(ServiceManagerProxy.getService("isms"));
    }
    catch (Exception e) {}
    return smsStub;
  }

  @Override
  protected final void initDefaults()
  {
    // Non-CDMA defaults, which the constructor may replace: messages are keyed by sim_slot, and
    // calls and MMS by phone_type. The first slot uses "1" and the second "5", matching
    // defaultSlot and fallbackSlot.
    callLogExtraField = "phone_type";
    mmsExtraField = "phone_type";
    msgExtraField = "sim_slot";
    msgNetwork1 = "1";
    mmsNetwork1 = "1";
    callNetwork1 = "1";
    msgNetwork2 = "5";
    mmsNetwork2 = "5";
    callNetwork2 = "5";
  }

  @Override
  public final boolean isSimReady(int simPos)
  {
    TelephonyManager manager = obtainTelephonyManager(simPos);
    if (manager != null) {
      try
      {
        // 5 is the ready state
        return ((Integer)Reflect.invokeMethod(manager, "getIccState", new Object[] { Integer.valueOf(getPhoneTypeOrDefault(simPos)) })).intValue() == 5;
      }
      catch (Exception e) {}
    }
    return false;
  }
}
