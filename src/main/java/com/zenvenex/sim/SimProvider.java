/*
 * Builds a SimCallHandler for a context and slot flag, and reports a priority.
 */
package com.zenvenex.sim;

import android.content.Context;

public abstract interface SimProvider {
	public abstract SimCallHandler create(Context paramContext,
			boolean paramBoolean);

	public abstract int getPriority();
}
