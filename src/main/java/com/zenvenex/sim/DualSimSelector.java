/*
 * Picks the dual-SIM adapter for the current device from its lowercase model string. Unless the
 * model contains one of nine listed substrings, it probes adapters in a fixed order and keeps the
 * first non-null create result. A second list of model substrings then replaces that result with
 * one chosen adapter's result, even a null one. A model matching neither path yields null.
 */
package com.zenvenex.sim;

import android.content.Context;

import com.zenvenex.commons.DualSimUtils;

/**双卡链接选择器*/
public final class DualSimSelector implements SimProvider {

	@Override
	public final SimCallHandler create(Context context, boolean printLogs) {
		SimCallHandler result = null;
		String model = DualSimUtils.getModel().toLowerCase();

		// Example: "abc-7019" passes this filter, tries SubscriptionDualSim first, and tries it
		// again after GeminiSimDetector if the first attempt gave null.
		if (model.indexOf("7260") < 0 && model.indexOf("5910") < 0
				&& model.indexOf("5832") < 0 && model.indexOf("5830") < 0
				&& model.indexOf("7230") < 0 && model.indexOf("7266") < 0
				&& model.indexOf("5855") < 0 && model.indexOf("d539") < 0
				&& model.indexOf("5870") < 0) {
			if (model.indexOf("7019") >= 0) {
				result = new SubscriptionDualSim().create(context, printLogs);
			}


			if (null == result) {
				result = new CoolPadDualSim().create(context, printLogs);
			}

			if (null == result) {
				result = new GeminiSimDetector().create(context, printLogs);
			}

			if (null == result) {
				result = new SubscriptionDualSim().create(context, printLogs);
			}

			if (null == result) {
				result = new MSimDualSim().create(context, printLogs);
			}

			if (null == result) {
				result = new Slot2DualSim().create(context, printLogs);
			}

			if (null == result) {
				result = new PhoneIdDualSim().create(context, printLogs);
			}

		}

		// Runs after the probe chain, so for "x7290" the chain's result is discarded for
		// GeminiSimDetector's. Checks run in order: a model holding both "7728" and "8056" gets
		// Slot2DualSim.
		if (model.indexOf("7728") >= 0) {
			result = new Slot2DualSim().create(context, printLogs);
		} else if (model.indexOf("8056") >= 0) {
			result = new PhoneIdDualSim().create(context, printLogs);
		} else if (model.indexOf("5216d") >= 0) {
			result = new MSimDualSim().create(context, printLogs);
		} else if (model.indexOf("7290") >= 0 || model.indexOf("7295") >= 0) {
			result = new GeminiSimDetector().create(context, printLogs);
		} else if (model.indexOf("7296") >= 0) {
			result = new GeminiDualSim().create(context, printLogs);
		}
		return result;
	}

	@Override
	public final int getPriority() {
		return 9;
	}
}
