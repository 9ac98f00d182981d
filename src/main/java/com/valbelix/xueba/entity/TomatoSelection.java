/*
 * Remembers the last tomato selection as an int preference.
 */
package com.valbelix.xueba.entity;

import android.content.Context;

import com.valbelix.lib.util.PreferenceHelper;

public class TomatoSelection {
	
	public static void setLastSelection(Context context, int type){
		PreferenceHelper.getInstance(context).putInt("last_selection_tomato", type);
	}
	
	/**
	 * Returns 0 when nothing has been stored.
	 */
	public static int getLastSelection(Context context){
		return PreferenceHelper.getInstance(context).getInt("last_selection_tomato", 0);
	}
	
}
