package com.valbelix.lib.util;

import android.util.Log;

/**
 * Log output over android.util.Log. The static methods take a tag and a message; an instance
 * (from ToastHelper.getLogger or the base classes' logger/log fields) tags its lines with its
 * class's simple name. debug, info, log and print with one argument (any object, written with
 * String.valueOf) are static, so calls on an instance reach them too and use the default tag.
 */
public class Logger {

	static final String TAG = "Logger";

	private final String tag;

	public Logger(Class<?> cls) {
		this.tag = cls.getSimpleName();
	}

	public static void debug(Object msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void debug(String tag, Object msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		debug(tag, msg);
	}

	public static void info(Object msg) {
		Log.i(TAG, String.valueOf(msg));
	}

	public static void info(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		info(tag, msg);
	}

	public static void log(Object msg) {
		Log.v(TAG, String.valueOf(msg));
	}

	public static void log(String tag, Object msg) {
		Log.v(tag, String.valueOf(msg));
	}

	public static void verbose(String tag, String msg) {
		log(tag, msg);
	}

	public static void logVerbose(String msg) {
		log(msg);
	}

	public static void print(Object msg) {
		log(msg);
	}

	public static void logError(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}

	public void d(String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public void i(Object msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public void e(String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public void error(String msg) {
		e(msg);
	}
}
