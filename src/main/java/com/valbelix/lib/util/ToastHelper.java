/*
 * Stateless Android helpers, except for a per-thread checkpoint time. Most public methods are
 * aliases that forward to one implementation each: show, dipToPx, currentTimeMillis, formatTime,
 * hash, finishWithAnimation or startActivityWithAnimation. Toasts always use the short length, and
 * dates use the default locale and time zone. The activity helpers call overridePendingTransition
 * straight after startActivity or finish, so the given animations replace the default ones for
 * that one change.
 */
package com.valbelix.lib.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers: short toasts, dp/px and screen sizes, clock and date text, closing cursors and
 * streams, hashes and file names, activity transitions.
 */
public class ToastHelper {

	/**
	 * Starts null on each thread, so a thread's first checkpoint only records the time and logs
	 * nothing.
	 */
	private static final ThreadLocal<Long> lastCheckpoint = new ThreadLocal<Long>();

	public static void show(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	public static void show(Context context, CharSequence text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void showToast(Context context, int resId) {
		show(context, resId);
	}

	public static void showToast(Context context, CharSequence text) {
		show(context, text);
	}

	public static void showText(Context context, CharSequence text) {
		show(context, text);
	}

	public static void showTextToast(Context context, CharSequence text) {
		show(context, text);
	}

	public static void showRes(Context context, int resId) {
		show(context, resId);
	}

	public static void showResToast(Context context, int resId) {
		show(context, resId);
	}

	public static int dipToPx(Context context, float dp) {
		// Adding 0.5 before the int cast rounds non-negative results to the nearest pixel: 3 dp at
		// density 1.5 gives 4.5 + 0.5 = 5.0, so 5 px.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int dip2px(Context context, float dp) {
		return dipToPx(context, dp);
	}

	public static int dpToPx(Context context, float dp) {
		return dipToPx(context, dp);
	}

	public static int pxToDip(Context context, float px) {
		// Same rounding in reverse: 100 px at density 3 gives 33.33 + 0.5, which truncates to 33.
		return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int getScreenWidth(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm.widthPixels;
	}

	public static int getScreenHeight(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm.heightPixels;
	}

	/** The versionName of this package, or "" when the package manager does not know it. */
	public static String getVersionName(Context context) {
		try {
			// Any exception yields "", but a versionName that is null in the package info is
			// returned as null.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	/** The push tag of this install: its version name. */
	public static String getTag(Context context) {
		return getVersionName(context);
	}

	public static long currentTimeMillis() {
		return System.currentTimeMillis();
	}

	public static long now() {
		return currentTimeMillis();
	}

	public static long getCurrentTime() {
		return currentTimeMillis();
	}

	public static long getCurrentMillis() {
		return currentTimeMillis();
	}

	public static long currentTime() {
		return currentTimeMillis();
	}

	/** Midnight at the start of today, in milliseconds. */
	public static long today() {
		Calendar c = Calendar.getInstance();
		// Calendar.getInstance uses the default time zone, so zeroing the hour, minute, second and
		// millisecond fields gives local midnight of the current day.
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/** The time in milliseconds written with a SimpleDateFormat pattern. */
	public static String formatTime(String pattern, long timeMillis) {
		// A new SimpleDateFormat is built on every call because instances keep mutable state and
		// must not be shared across threads; an invalid pattern throws IllegalArgumentException.
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(timeMillis));
	}

	public static String formatDate(String pattern, long timeMillis) {
		return formatTime(pattern, timeMillis);
	}

	public static String formatDate(long timeMillis) {
		// Month and day numbers without leading zeros, so the seventh of March becomes "3月7日".
		return formatTime("M月d日", timeMillis);
	}

	public static String formatRemaining(String pattern, long timeMillis) {
		return formatTime(pattern, timeMillis);
	}

	public static String formatTimeText(String pattern, long timeMillis) {
		return formatTime(pattern, timeMillis);
	}

	public static String getWeekDay(long timeMillis) {
		// "EEEE" gives the full weekday name in the default locale.
		return formatTime("EEEE", timeMillis);
	}

	public static void closeCursor(Cursor cursor) {
		// The isClosed check makes repeated calls harmless, and null is ignored.
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	public static void close(Cursor cursor) {
		closeCursor(cursor);
	}

	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				// Only IOException is swallowed; runtime exceptions from close still propagate.
				closeable.close();
			} catch (IOException e) {
			}
		}
	}

	/** Reads the stream to its end as UTF-8; the caller closes it. */
	public static String readString(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		// Decoding the whole byte buffer at once keeps multi-byte characters intact even when a
		// read splits them across two chunks.
		return out.toString("UTF-8");
	}

	/** The MD5 of the text's UTF-8 bytes, as 32 lower-case hex digits. */
	public static String hash(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff turns the signed byte into 0 to 255, so a byte of -1 prints as
				// "ff". A null text throws NullPointerException inside the try, and the catch
				// rethrows it wrapped as IllegalStateException.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The local file name kept for a URL. */
	public static String hashName(String url) {
		return hash(url);
	}

	public static String toFileName(String url) {
		return hashName(url);
	}

	/** The last path segment of a URL, without its query or fragment. */
	public static String getFileName(String url) {
		String path = url;
		int end = path.indexOf('?');
		if (end >= 0) path = path.substring(0, end);
		end = path.indexOf('#');
		if (end >= 0) path = path.substring(0, end);
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/** The bundle as URL query text: key=value pairs joined by '&', both sides URL-encoded. */
	public static String encodeUrl(Bundle params) {
		if (params == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		try {
			for (String key : params.keySet()) {
				// A null value is written as "key=". URLEncoder turns spaces into '+'.
				Object value = params.get(key);
				if (sb.length() > 0) sb.append('&');
				sb.append(URLEncoder.encode(key, "UTF-8")).append('=')
						.append(URLEncoder.encode(value == null ? "" : String.valueOf(value), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}

	public static Logger getLogger(Class<?> cls) {
		// Returns a new Logger on every call; nothing is cached.
		return new Logger(cls);
	}

	/** Logs the milliseconds since this thread's previous checkpoint. */
	public static void checkpoint() {
		long now = System.currentTimeMillis();
		Long last = lastCheckpoint.get();
		// The new time is stored before logging, so each interval runs from the immediately
		// preceding checkpoint on the same thread.
		lastCheckpoint.set(now);
		if (last != null) {
			Logger.debug("checkpoint", (now - last) + " ms");
		}
	}

	public static void finishWithAnimation(Activity activity, int enterAnim, int exitAnim) {
		activity.finish();
		// The override applies to the transition begun by the finish just called, so it comes
		// after finish.
		activity.overridePendingTransition(enterAnim, exitAnim);
	}

	public static void finishActivity(Activity activity, int enterAnim, int exitAnim) {
		finishWithAnimation(activity, enterAnim, exitAnim);
	}

	public static void finishWithTransition(Activity activity) {
		// Uses the platform's built-in fade animations for both directions.
		finishWithAnimation(activity, android.R.anim.fade_in, android.R.anim.fade_out);
	}

	public static void startActivityWithAnimation(Activity activity, Intent intent, int enterAnim, int exitAnim) {
		activity.startActivity(intent);
		// The override runs after startActivity so it targets the launch just requested.
		activity.overridePendingTransition(enterAnim, exitAnim);
	}

	public static void startActivityWithAnim(Activity activity, Intent intent, int enterAnim, int exitAnim) {
		startActivityWithAnimation(activity, intent, enterAnim, exitAnim);
	}

	public static void startActivityWithTransition(Activity activity, Intent intent) {
		startActivityWithAnimation(activity, intent, android.R.anim.fade_in, android.R.anim.fade_out);
	}
}
