/*
 * Holds the night-mode flag, loaded once from preferences, and maps it to the night or day theme
 * style. setNightMode and toggleNightMode update the flag in memory and write the preference at
 * once, so later getThemeResId calls and later app starts agree.
 */
package com.valbelix.xueba.config;

import android.content.Context;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.R;

public class ThemeManager{
	private static ThemeManager instance = null;
	private boolean nightMode;
	private Context appContext;
	
	private ThemeManager(Context context) {
		this.appContext = context.getApplicationContext();
		nightMode = PreferenceHelper.getInstance(appContext).getBoolean("theme_night_mode", false);
	}
	
	public static ThemeManager getInstance(Context context) {
		if (instance == null) {
			synchronized (ThemeManager.class) {
				if (instance == null) {
					instance = new ThemeManager(context);
				}
			}
		}
		return instance;
	}
	
	public boolean isNightMode() {
		return nightMode;
	}
	
	/**
	 * Writes the preference on every call, even when the value is unchanged.
	 */
	public void setNightMode(boolean isNightMode) {
		this.nightMode = isNightMode;
		PreferenceHelper.getInstance(appContext).putBoolean("theme_night_mode", nightMode);
	}
	
	public void toggleNightMode() {
		setNightMode(!nightMode);
	}
	
	public int getThemeResId() {
		return isNightMode()? R.style.NightTheme: R.style.DayTheme;
	}
}
