package com.valbelix.xueba.util;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stores a Parcelable in an intent as marshalled bytes and reads it back with the class's own
 * creator. The intents go into AlarmManager and notification PendingIntents, and the system
 * process that holds them can carry bytes but cannot unparcel the app's classes.
 */
public class IntentExtras {

	public static void putParcelable(Intent intent, String key, Parcelable value) {
		Parcel parcel = Parcel.obtain();
		try {
			value.writeToParcel(parcel, 0);
			intent.putExtra(key, parcel.marshall());
		} finally {
			parcel.recycle();
		}
	}

	/**
	 * Returns null when the intent holds no bytes under key.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getParcelable(Intent intent, String key, Parcelable.Creator<?> creator) {
		byte[] bytes = intent.getByteArrayExtra(key);
		if (bytes == null) {
			return null;
		}
		Parcel parcel = Parcel.obtain();
		try {
			parcel.unmarshall(bytes, 0, bytes.length);
			parcel.setDataPosition(0);
			return (T) creator.createFromParcel(parcel);
		} finally {
			parcel.recycle();
		}
	}
}
