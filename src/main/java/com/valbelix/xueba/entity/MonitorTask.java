/*
 * Describes a timed monitoring task by its start, offset, end, type and a count, and converts it
 * to and from a JSON string and a Parcel. Only the five numeric fields go through JSON; the
 * finished and notified flags travel only in the Parcel.
 */
package com.valbelix.xueba.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MonitorTask implements Parcelable, Cloneable {
	
	// 计时开始时间
	public int startTime;
	// 时间偏移量
	public int timeOffset;
	// 任务结束时间
	public int endTime;
	// 任务类别
	public int type;
	
	public int tomatoNumber;
	
	public boolean finished;
	
	public boolean notified = false;
	
	/**
	 * Returns null for a null or empty string. It also returns null when any of the five keys is
	 * missing or is not an int, because getInt throws and the exception is caught.
	 */
	public static MonitorTask fromJson(String json) {
		MonitorTask task = null;
		if (TextUtils.isEmpty(json)) {
			return null;
		}
		try {
			JSONObject obj = new JSONObject(json);
			task = new MonitorTask();
			task.startTime = obj.getInt("time_start");
			task.timeOffset = obj.getInt("time_offset");
			task.endTime = obj.getInt("time_end");
			task.type = obj.getInt("type");
			task.tomatoNumber = obj.getInt("tomato_number");
		} catch (JSONException e) {
			e.printStackTrace();
			task = null;
		}
		return task;
	}
	
	public String toJson() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("time_start", startTime);
			obj.put("time_offset", timeOffset);
			obj.put("time_end", endTime);
			obj.put("type", type);
			obj.put("tomato_number", tomatoNumber);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj.toString();
	}
	
	public MonitorTask() {
		super();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The reading side must follow this order, where type comes before endTime and the two
		// flags are stored as 1 or 0.
		dest.writeInt(startTime);
		dest.writeInt(timeOffset);
		dest.writeInt(type);
		dest.writeInt(endTime);
		dest.writeInt(tomatoNumber);
		dest.writeInt(finished ? 1 : 0);
		dest.writeInt(notified ? 1 : 0);
	}

	public static final Parcelable.Creator CREATOR = new MonitorTaskCreator();
	
	@Override
	public Object clone() {
		return copy();
	}
	
	/**
	 * A shallow clone is a full copy here because every field is a primitive.
	 */
	public MonitorTask copy() {
		MonitorTask task = null;
		try {
			task = (MonitorTask) super.clone();
		} catch (CloneNotSupportedException e) {
			System.out.println(e.toString());
		}
		return task;
	}

	/**
	 * Two tasks are equal when type, start and end match; offset, count and flags are ignored.
	 */
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o != null) {
			MonitorTask task = (MonitorTask) o;
			if (type == task.type && startTime == task.startTime && endTime == task.endTime) {
				result = true;
			}
		}
		return result;
	}

}
