/*
 * Stores the chosen study mode as an int preference under "study_mode".
 */
package com.valbelix.xueba.entity;

import android.content.Context;

import com.valbelix.lib.util.PreferenceHelper;

public class StudyMode {
	
	public static void setStudyMode(Context context, int mode){
		PreferenceHelper.getInstance(context).putInt("study_mode", mode);
	}
	
	/**
	 * Returns -1 when no mode has been set.
	 */
	public static int getStudyMode(Context context){
		return PreferenceHelper.getInstance(context).getInt("study_mode", -1);
	}
	
}
