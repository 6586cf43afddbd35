/*
 * Device and SIM helpers for dual-SIM handling: a telephony binder reached through
 * ServiceManagerProxy, build and SDK checks, an IMSI validator and an IMSI-to-operator-name
 * lookup. They also include a SIM info query by ICC id, a SIM info observer and a table that picks
 * a SimProvider from the manufacturer and model strings. Several methods read the static
 * appContext, so it must be set before they are called.
 */
package com.zenvenex.commons;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.zenvenex.sim.CallerFactory;
import com.zenvenex.sim.CallerSelector;
import com.zenvenex.sim.DeviceSimResolver;
import com.zenvenex.sim.DualSimDetectorChain;
import com.zenvenex.sim.DualSimSelector;
import com.zenvenex.sim.HtcPriorityDetector;
import com.zenvenex.sim.JsrMsimCardAccess;
import com.zenvenex.sim.ModelDetector;
import com.zenvenex.sim.MotoPriorityDetector;
import com.zenvenex.sim.MsimFallbackCardAccess;
import com.zenvenex.sim.PhoneIdDualSim;
import com.zenvenex.sim.PriorityDetector;
import com.zenvenex.sim.SimDetectorChain;
import com.zenvenex.sim.SimProvider;
import com.zenvenex.sim.SimProviderFactory;
import com.kk.dialer.R;

public final class DualSimUtils {
	/**
	 * Must be assigned before getSubscriberId2, getTelephonyManager, getSimIdByIccId or
	 * registerSimObserver; those methods dereference it directly.
	 */
	public static Context appContext = null;

	public static com.android.internal.telephony.ITelephony getTelephony() {
		com.android.internal.telephony.ITelephony result = null;
		try {
			// ServiceManagerProxy returns null instead of throwing when the lookup fails, and any
			// exception here is turned into a null result.
			IBinder phoneBinder = ServiceManagerProxy.getService("phone");
			result = com.android.internal.telephony.ITelephony.Stub.asInterface(phoneBinder);
		} catch (Exception localException) {
			result = null;
		}
		return result;
	}

	public static String getSubscriberId2() {
		TelephonyManager tm = (TelephonyManager) (DualSimUtils.appContext
				.getSystemService(Context.TELEPHONY_SERVICE));
		return tm.getSubscriberId();
	}

	public static String getMsimInterfaceDescriptor() {
		String descriptor;
		try {
			// If the service is absent the binder is null, the call below throws, and the catch
			// logs it and returns null.
			IBinder msim = ServiceManagerProxy.getService("phone_msim");
			descriptor = msim.getInterfaceDescriptor();
		} catch (Exception e) {
			e.printStackTrace();
			descriptor = null;
		}
		return descriptor;
	}

	public static String getManufacturer() {
		String manufacturer = Build.MANUFACTURER;
		// Build.MANUFACTURER is replaced with "UNKNOWN" only when it is null.
		if (manufacturer == null) {
			manufacturer = "UNKNOWN";
		}
		return manufacturer;
	}

	public static String getModel() {
		return Build.MODEL;
	}

	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	public static TelephonyManager getTelephonyManager() {
		return (TelephonyManager) appContext
				.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public static int getSimIdByIccId(String iccId) {
		int simId = -1;
		SafeCursor sc = null;
		Uri uri = Uri.parse("content://telephony/siminfo");
		// The resolver is built outside the try, so a null appContext throws
		// IllegalArgumentException to the caller instead of returning -1.
		SafeResolver sr = new SafeResolver(appContext);
		try {
			// Rows are sorted by _id descending, so the first row holds the highest _id for that
			// ICC id; column 0 is _id.
			sc = sr.queryCursor(uri, new String[] { "_id", "slot" },
					"icc_id = ?", new String[] { iccId }, "_id desc");
			// A null cursor throws here and an empty one fails in getInt; both are caught, logged
			// and leave -1.
			sc.moveToFirst();
			simId = sc.getInt(0);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (sc != null) {
				sc.close();
			}
		}
		return simId;
	}

	public static int getDefaultSimId() {
		// Always slot 0, whatever the device.
		return 0;
	}

	public static boolean isIcsOrAbove() {
		return Build.VERSION.SDK_INT >= 14;
	}

	public static boolean isJellyBeanOrAbove() {
		return Build.VERSION.SDK_INT >= 16;
	}

	public static boolean isKitKatOrAbove() {
		return Build.VERSION.SDK_INT >= 19;
	}

	public static boolean isValidImsi(String imsi) {
		// Needs exactly 15 characters with a first character above '1', so an IMSI starting with
		// '0' or '1' fails even at full length.
		boolean valid = (!TextUtils.isEmpty(imsi)) && (imsi.length() == 15)
				&& (imsi.charAt(0) > '1');
		return valid;
	}

	public static final void registerSimObserver(ContentObserver observer) {
		Uri uri = Uri.parse("content://telephony/siminfo");
		ContentResolver contentResolver = appContext.getContentResolver();
		// notifyForDescendants is true, so changes to child URIs of siminfo also reach the
		// observer.
		contentResolver.registerContentObserver(uri, true, observer);
	}

    /**
     * Manufacturer tests are exact, case-sensitive equals, while model tests use indexOf substring
     * matches; model must be non-null once the k-touch check is reached.
     */
    public static SimProvider getSimModel(String manufaturer,String model) {
        if("motorola".equals(manufaturer))
            return new MotoPriorityDetector();
        if("samsung".equals(manufaturer))
            return new ModelDetector();
        if("zte".equals(manufaturer))
            return new CallerSelector();
        // The two manufacturers tested here share one branch and return DualSimSelector at the
        // bottom.
        if(!"yulong".equals(manufaturer) && !"coolpad".equals(manufaturer))
        {
            if("hisense".equals(manufaturer))
                return new SimDetectorChain();
            if("htc".equals(manufaturer))
                return new HtcPriorityDetector();
            if("huawei".equals(manufaturer))
                return new SimProviderFactory();
            // A k-touch manufacturer or a model containing "k-touch" returns DualSimDetectorChain.
            if(!"k-touch".equals(manufaturer) && model.indexOf("k-touch") < 0)
            {
                if(model.indexOf("la-") >= 0)
                    return new PriorityDetector();
                if("lenovo".equals(manufaturer))
                    return new DeviceSimResolver();
                if(model.indexOf("st21i") >= 0 || model.indexOf("lg-p700") >= 0)
                    return new MsimFallbackCardAccess();
                if(model.indexOf("m35c") >= 0)
                    return new JsrMsimCardAccess();
                if("baidu".equals(manufaturer) || "bl".equals(manufaturer))
                    return new CallerFactory();
                if("haier".equals(manufaturer))
                    return new PhoneIdDualSim();
                // This condition holds for every manufacturer except "bird", so only "bird"
                // reaches the null return.
                if("sprd".equals(manufaturer) || !"bird".equals(manufaturer))
                    return new PhoneIdDualSim();
                return null;
            } else
            {
                return new DualSimDetectorChain();
            }
        } else
        {
            return new DualSimSelector();
        }
    }



	public enum Operator {
		/**
		 * Each constant stores a name string and a numeric flag, both private and read by nothing
		 * shown.
		 */
		UNKNOWN("UNKONWN", 0), CHINA_MOBILE("CHINA_MOBILE", 1), CHINA_UNICOM(
				"CHINA_UNICOM", 2), CHINA_TELECOM("CHINA_TELECOM", 3);

		private String name;
		private int flag;

		private Operator(String name, int flag) {
			this.name = name;
			this.flag = flag;
		}
	}

	public enum ACTION_NAME {
		/**
		 * getAction returns the name string given to each constant.
		 */
		CP_PHONE_STATE("CP_PHONE_STATE"), HTC_PHONE_STATE_2(
				"HTC_PHONE_STATE_2"), MOTORPLA_PHONE_STATE_2(
				"MOTORPLA_PHONE_STATE_2"), PHONE_STATE("PHONE_STATE"), ZTE_PHONE_STATE_2("ZTE_PHONE_STATE_2");

		private String actionName;

		private ACTION_NAME(String name) {
			this.actionName = name;
		}

		public String getAction() {
			return this.actionName;
		}

	}

	public enum MMS_ACTION_NAME {

	}

	public enum PHONE_TYPE {
		/**
		 * Stores a name and an index; GSM is 0, CDMA 1, unknown 2, independent of declaration
		 * order.
		 */
		CDMA("CDMA", 1), UNKONWN("UNKNOWN", 2), GSM("GSM", 0);

		private String name;
		private int index;

		private PHONE_TYPE(String name, int index) {
			this.name = name;
			this.index = index;
		}
	}

	public static String getOperatorName(Context context, String imsi) {
		Operator operator;
		// Prefixes are checked in order and the first match wins; a null IMSI or any other prefix
		// gives UNKNOWN.
		if (imsi == null) {
			operator = Operator.UNKNOWN;
		} else if (imsi.startsWith("46000") || imsi.startsWith("46002")
				|| imsi.startsWith("46007")) {
			operator = Operator.CHINA_MOBILE;
		} else if (imsi.startsWith("46001")) {
			operator = Operator.CHINA_UNICOM;
		} else if (imsi.startsWith("46003")) {
			operator = Operator.CHINA_TELECOM;
		} else {
			operator = Operator.UNKNOWN;
		}

		// UNKNOWN keeps the empty string, so callers get "" rather than null when no operator
		// matches.
		String operatorName = "";
		if (operator == Operator.CHINA_MOBILE) {
			operatorName = context.getResources().getString(
					R.string.china_mobile);
		} else if (operator == Operator.CHINA_TELECOM) {
			operatorName = context.getResources().getString(
					R.string.china_telecom);
		} else if (operator == Operator.CHINA_UNICOM) {
			operatorName = context.getResources().getString(
					R.string.china_unicom);
		}
		return operatorName;

	}

}
