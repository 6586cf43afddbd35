/*
 * Declares starting a call on a chosen SIM slot and reading a slot's operator.
 */
package com.zenvenex.sim;

import android.content.Context;

public abstract interface SimCallHandler {
	public abstract boolean directCall(Context paramContext,
			String paramString, int paramInt);

	public abstract String getSimOperator(int paramInt);
}
