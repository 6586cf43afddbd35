/*
 * Chooses a SimCallHandler by asking four providers in a fixed order and returning the first
 * non-null result. The order is SubscriptionSimProvider, MsimSimAccess, PhoneSimAccess, then
 * Slot2DualSim, and null comes back when all four decline.
 */
package com.zenvenex.sim;

import android.content.Context;

import com.zenvenex.commons.DualSimUtils;

public final class SimProviderFactory implements SimProvider {

	@Override
	public final SimCallHandler create(final Context paramContext, final boolean isSlot1) {
		SimCallHandler lSimmanager = null;

		final String lDeviceModel = DualSimUtils.getModel().toLowerCase();

		if ((lDeviceModel.indexOf("u8812d") < 0) &&
				(lDeviceModel.indexOf("g520-5000") < 0) &&
				(lDeviceModel.indexOf("u8836d") < 0) &&
				(lDeviceModel.indexOf("g610-u00") < 0)) {
			lDeviceModel.indexOf("g700-u00");
		}

		// Order decides the winner when several providers would accept the device, because later
		// ones are tried only after a null result.
		lSimmanager = new SubscriptionSimProvider().create(paramContext, isSlot1);

		if (lSimmanager == null) {
			lSimmanager = new MsimSimAccess().create(paramContext, isSlot1);
		}

		if (lSimmanager == null) {
			lSimmanager = new PhoneSimAccess().create(paramContext, isSlot1);
		}

		if (lSimmanager == null) {
			lSimmanager = new Slot2DualSim().create(paramContext, isSlot1);
		}

		return lSimmanager;
	}

	@Override
	public final int getPriority() {
		// Fixed priority this factory reports through SimProvider.
		return 60;
	}
}
