/*
 * Wraps the app's default SharedPreferences behind a single cached instance, which getInstance
 * builds from the caller's application context. Getters return the stored value or the given
 * default. Each put or remove opens its own editor and calls apply, so the disk write is queued in
 * the background while reads in this process see the new value at once. removeKeys groups several
 * removals into one editor and one apply, and the put overloads and removeAll only forward.
 */
package com.valbelix.lib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's key-value settings, kept in the package's default SharedPreferences. Every write is
 * applied at once.
 */
public class PreferenceHelper {

	private static PreferenceHelper instance;

	private final Context appContext;
	private final SharedPreferences prefs;

	private PreferenceHelper(Context appContext) {
		this.appContext = appContext;
		prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
	}

	/** The instance of the context's application (a new application gets a new one). */
	public static synchronized PreferenceHelper getInstance(Context context) {
		Context appContext = context.getApplicationContext();
		// Compares by reference, so any other application context object replaces the cached
		// instance rather than reusing one bound to a stale context.
		if (instance == null || instance.appContext != appContext) {
			instance = new PreferenceHelper(appContext);
		}
		return instance;
	}

	public static PreferenceHelper getDefaultInstance(Context context) {
		return getInstance(context);
	}

	public boolean getBoolean(String key, boolean defValue) {
		return prefs.getBoolean(key, defValue);
	}

	public int getInt(String key, int defValue) {
		return prefs.getInt(key, defValue);
	}

	public long getLong(String key, long defValue) {
		return prefs.getLong(key, defValue);
	}

	public String getString(String key, String defValue) {
		return prefs.getString(key, defValue);
	}

	/**
	 * With a null default, a missing key reads as null.
	 */
	public String getString(String key) {
		return getString(key, null);
	}

	public void putBoolean(String key, boolean value) {
		prefs.edit().putBoolean(key, value).apply();
	}

	public void putInt(String key, int value) {
		prefs.edit().putInt(key, value).apply();
	}

	public void putLong(String key, long value) {
		prefs.edit().putLong(key, value).apply();
	}

	public void putString(String key, String value) {
		prefs.edit().putString(key, value).apply();
	}

	public void put(String key, boolean value) {
		putBoolean(key, value);
	}

	public void put(String key, int value) {
		putInt(key, value);
	}

	public void put(String key, long value) {
		putLong(key, value);
	}

	public void put(String key, String value) {
		putString(key, value);
	}

	public void remove(String key) {
		prefs.edit().remove(key).apply();
	}

	public void removeKeys(String[] keys) {
		// A single editor means every listed key goes in one apply; an empty array still applies
		// with no change, and a null array fails in the loop with NullPointerException.
		SharedPreferences.Editor editor = prefs.edit();
		for (String key : keys) {
			editor.remove(key);
		}
		editor.apply();
	}

	public void removeAll(String[] keys) {
		removeKeys(keys);
	}
}
