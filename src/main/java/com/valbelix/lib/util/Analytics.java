/*
 * Sends app events to Umeng's MobclickAgent. Every overload and alias below ends in one of the
 * three onEvent forms. Attribute maps first pass through toText, which builds a new map of String
 * values for the agent.
 */
package com.valbelix.lib.util;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts events through Umeng's MobclickAgent. Attribute values are sent as text.
 */
public class Analytics {

	public static void onEvent(Context context, String eventId) {
		MobclickAgent.onEvent(context, eventId);
	}

	public static void onEvent(Context context, String eventId, Map<String, ?> params) {
		MobclickAgent.onEvent(context, eventId, toText(params));
	}

	/** The value goes with the attributes under "value". */
	public static void onEvent(Context context, String eventId, Map<String, ?> params, int value) {
		// toText returns a fresh HashMap, so adding "value" leaves the caller's map untouched, and
		// an attribute already named "value" is overwritten; {"page": 3} with value 5 sends
		// {"page": "3", "value": "5"}.
		Map<String, String> map = toText(params);
		map.put("value", String.valueOf(value));
		MobclickAgent.onEvent(context, eventId, map);
	}

	public static void logEvent(Context context, String eventId) {
		onEvent(context, eventId);
	}

	public static void logEvent(Context context, String eventId, Map<String, ?> params) {
		onEvent(context, eventId, params);
	}

	public static void track(Context context, String eventId) {
		onEvent(context, eventId);
	}

	public static void track(Context context, String eventId, Map<String, ?> params) {
		onEvent(context, eventId, params);
	}

	public static void trackEvent(Context context, String eventId) {
		onEvent(context, eventId);
	}

	public static void trackEvent(Context context, String eventId, Map<String, ?> params) {
		onEvent(context, eventId, params);
	}

	public static void onEventWithParams(Context context, String eventId, Map<String, ?> params) {
		onEvent(context, eventId, params);
	}

	public static void onEventWithValues(Context context, String eventId, Map<String, ?> params) {
		onEvent(context, eventId, params);
	}

	private static Map<String, String> toText(Map<String, ?> params) {
		Map<String, String> map = new HashMap<String, String>();
		if (params != null) {
			for (Map.Entry<String, ?> e : params.entrySet()) {
				// A null map yields an empty one, and a null value stays null rather than becoming
				// the text "null".
				map.put(e.getKey(), e.getValue() == null ? null : String.valueOf(e.getValue()));
			}
		}
		return map;
	}
}
