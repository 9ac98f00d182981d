/*
 * Reads and writes an app status integer kept in shared preferences under "status".
 */
package com.valbelix.xueba.entity;

import android.content.Context;

import com.valbelix.lib.util.PreferenceHelper;

public class AppStatus {
	
	/**
	 * Returns 1 when no status has been stored yet.
	 */
	public static final int getStatus(Context context){
		return PreferenceHelper.getInstance(context).getInt("status", 1);
	}
	
	public static final void setStatus(Context context, int status){
		PreferenceHelper.getInstance(context).putInt("status", status);
	}
}
