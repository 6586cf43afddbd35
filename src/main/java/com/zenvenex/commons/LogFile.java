/*
 * Holds a log directory path under external storage and a timestamp format; reset and close
 * currently do nothing.
 */
package com.zenvenex.commons;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;

public final class LogFile {
	private static final String logDir = Environment
			.getExternalStorageDirectory() + File.separator + "log";
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	public static void reset() {
	}

	public static void close() {
	}
}
