/*
 * Keeps five per-category message counts and five matching update times in memory, and persists
 * both as one JSON string in preferences. The singleton constructor loads the saved JSON once.
 * Each setter changes one slot and writes everything back only when its save flag is true, so a
 * caller can run several setters and end with a single save(). Array indexes 0 to 4 map to the
 * keys circle, question, follow, system and like, and the constructor and save() must keep that
 * same mapping.
 */
package com.valbelix.xueba.config;

import android.content.Context;
import android.text.TextUtils;

import com.valbelix.lib.util.PreferenceHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageCountManager {

	private static MessageCountManager instance = null;
	private static Context appContext = null;
	
	/**
	 * Counts indexed 0 circle, 1 question, 2 follow, 3 system, 4 like; they are zero until loaded
	 * or set.
	 */
	private int[] detailCounts = new int[5];
	
	/**
	 * Update times in the same index order, held as int in whatever units callers pass.
	 */
	private int[] updateTimes = new int[5];
	
	private MessageCountManager(Context context) {
		appContext = context;
		
		// The null default makes a first run skip parsing and leave every slot at zero.
		String json = PreferenceHelper.getInstance(appContext).getString("message_count_manager", null);
		
		if (!TextUtils.isEmpty(json)) {
			try {
				JSONObject jsonObj = new JSONObject(json);
				JSONObject counts = jsonObj.optJSONObject("detail");
				JSONObject times = jsonObj.optJSONObject("update_time");
				// optJSONObject yields null for a missing section, and optInt reads a missing key
				// inside a section as 0.
				if (counts != null) {
					detailCounts[0] = counts.optInt("circle");
					detailCounts[1] = counts.optInt("question");
					detailCounts[2] = counts.optInt("follow");
					detailCounts[3] = counts.optInt("system");
					detailCounts[4] = counts.optInt("like");
				}
				
				if (times != null) {
					updateTimes[0] = times.optInt("circle");
					updateTimes[1] = times.optInt("question");
					updateTimes[2] = times.optInt("follow");
					updateTimes[3] = times.optInt("system");
					updateTimes[4] = times.optInt("like");
				}
				
			} catch (JSONException e) {
				// Only the outer parse can throw here, so an unparsable string leaves all slots at
				// zero.
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Lazy double-checked creation; the passed context is reduced to its application context
	 * before it is stored.
	 */
	public static MessageCountManager getInstance(Context context) {
		if (instance == null) {
			synchronized (EmotionText.class) {
				if (instance == null) instance = new MessageCountManager(context.getApplicationContext());
			}
		}
		return instance;
	}
	
	/**
	 * Rebuilds the whole JSON from both arrays and overwrites the single preference key, so the
	 * last save wins and nothing is merged with what was stored.
	 */
	public void save() {
		//save to local cache
		try {
			JSONObject jsonObj = new JSONObject();
			JSONObject counts = new JSONObject();
			JSONObject times = new JSONObject();
			
			counts.put("circle", detailCounts[0]);
			counts.put("question", detailCounts[1]);
			counts.put("follow", detailCounts[2]);
			counts.put("system", detailCounts[3]);
			counts.put("like", detailCounts[4]);
			
			times.put("circle", updateTimes[0]);
			times.put("question", updateTimes[1]);
			times.put("follow", updateTimes[2]);
			times.put("system", updateTimes[3]);
			times.put("like", updateTimes[4]);
			
			jsonObj.put("detail", counts);
			jsonObj.put("update_time", times);
			
			PreferenceHelper.getInstance(appContext).putString("message_count_manager", jsonObj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Pass isSave false for all but the last setter of a batch to avoid repeated full rewrites.
	 */
	public void setCircleUpdateTime(int circleUpdateTime, boolean isSave) {
		updateTimes[0] = circleUpdateTime;
		if (isSave) save();
	}
	
	public void setQuestionUpdateTime(int questionUpdateTime, boolean isSave) {
		updateTimes[1] = questionUpdateTime;
		if (isSave) save();
	}
	
	public void setFollowUpdateTime(int followUpdateTime, boolean isSave) {
		updateTimes[2] = followUpdateTime;
		if (isSave) save();
	}

	public void setSystemUpdateTime(int systemUpdateTime, boolean isSave) {
		updateTimes[3] = systemUpdateTime;
		if (isSave) save();
	}
	
	public void setLikeUpdateTime(int likeUpdateTime, boolean isSave) {
		updateTimes[4] = likeUpdateTime;
		if (isSave) save();
	}
	
	public void setCircleCount(int circleCount, boolean isSave) {
		detailCounts[0] = circleCount;
		if (isSave) save();
	}
	
	public void setQuestionCount(int questionCount, boolean isSave) {
		detailCounts[1] = questionCount;
		if (isSave) save();
	}
	
	public void setFollowCount(int followCount, boolean isSave) {
		detailCounts[2] = followCount;
		if (isSave) save();
	}
	
	public void setSystemCount(int systemCount, boolean isSave) {
		detailCounts[3] = systemCount;
		if (isSave) save();
	}

	public void setLikeCount(int likeCount, boolean isSave) {
		detailCounts[4] = likeCount;
		if (isSave) save();
	}
	
	public int getCircleCount() {
		return detailCounts[0];
	}
	
	public int getQuestionCount() {
		return detailCounts[1];
	}
	
	public int getFollowCount() {
		return detailCounts[2];
	}
	
	public int getSystemCount() {
		return detailCounts[3];
	}
	
	public int getLikeCount() {
		return detailCounts[4];
	}
	
	/**
	 * Sum of all five counts; with counts 2,1,4,0,3 it gives 6 from the method below plus 4 = 10.
	 */
	public int getCountWithFollow() {
		return getCountWithoutFollow() + detailCounts[2];
	}
	
	/**
	 * Leaves out index 2 (follow); with counts 2,1,4,0,3 it returns 2+1+0+3 = 6.
	 */
	public int getCountWithoutFollow() {
		return detailCounts[0] + detailCounts[1] + detailCounts[3] + detailCounts[4];
	}
	
	public int getSystemUpdateTime() {
		return updateTimes[3];
	}
	
	public int getQuestionUpdateTime() {
		return updateTimes[1];
	}
}
