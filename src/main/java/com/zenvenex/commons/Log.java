/*
 * Writes debug and error lines under one tag, joining the varargs with single spaces.
 */
package com.zenvenex.commons;

/**
 * Debug log of the dual-SIM classes: each call writes its arguments as one line through
 * android.util.Log.
 */
public final class Log {
	private static final String TAG = "DualSim";

	public static void d(Object... args) {
		// The full name is needed because this class's own name, Log, hides android.util.Log.
		android.util.Log.d(TAG, join(args));
	}

	public static void e(Object... args) {
		android.util.Log.e(TAG, join(args));
	}

	public static void closeLogFile() {
		LogFile.close();
	}

	private static String join(Object[] args) {
		StringBuilder sb = new StringBuilder();
		for (Object arg : args) {
			sb.append(arg).append(' ');
		}
		// trim drops the trailing space, so d("slot", 1) logs "slot 1"; null arguments appear as
		// "null".
		return sb.toString().trim();
	}
}
