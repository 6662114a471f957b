/*
 * Static wrappers over android.util.Log, one per level, passing tag and message through unchanged;
 * warning and error also pass a Throwable.
 */
package com.belritia.common.util;

import android.util.Log;

public class Logger {

	public static void verbose(String tag, String msg) {
		Log.v(tag, msg);
	}

	public static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void info(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void warning(String tag, String msg, Throwable error) {
		Log.w(tag, msg, error);
	}

	public static void error(String tag, String msg, Throwable error) {
		Log.e(tag, msg, error);
	}
}
