/*
 * Static helpers for an Android context. They read app labels and String meta-data from the
 * package manager, copy or read bundled asset files, and write or read plain files. They also
 * count one user's task records for yesterday or today through the task DAO, size grid items from
 * the screen width, and find the name of the running process. The package-manager, asset and file
 * helpers catch their own failures, print the stack trace and return null or false instead of
 * throwing.
 */
package com.valbelix.xueba.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.valbelix.lib.util.FileUtils;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.entity.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

public class AppUtils {
	/**
	 * 获取应用的显示名称
	 */
	public static String getAppLabel(Context context, String pkgName) {
		// Stays null when the package is not installed, because getPackageInfo throws
		// NameNotFoundException and that exception is only printed.
		String label = null;
		try {
			PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
			if (pkgInfo != null)
				label = pkgInfo.applicationInfo.loadLabel(context
						.getPackageManager()).toString();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return label;
	}

	public static boolean copyAssetToFile(Context context, String assetPath, String filePath) {
		boolean result = false;
		// A null or empty path on either side returns false before any stream is opened.
		if (TextUtils.isEmpty(assetPath) || TextUtils.isEmpty(filePath)) {
			return false;
		}
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			ToastHelper.checkpoint();
			is = context.getAssets().open(assetPath);
			// Creates or truncates the target file; the copy then runs in 4096-byte chunks until
			// read returns -1.
			fos = new FileOutputStream(new File(filePath));
			byte[] buffer = new byte[4096];
			int count;
			while ((count = is.read(buffer)) != -1) {
				fos.write(buffer, 0, count);
			}
			fos.flush();
			ToastHelper.checkpoint();
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			// A failed copy deletes the target so that no partly written file is left behind, and
			// result stays false.
			FileUtils.deleteFile(filePath);
		} finally {
			// Both streams are closed here on success and failure alike.
			ToastHelper.closeQuietly(is);
			ToastHelper.closeQuietly(fos);
		}
		return result;
	}

	public static String readAssetText(Context context, String assetPath) {
		String result = null;
		// Returns null for an empty path, and also when opening or reading the asset fails.
		if (TextUtils.isEmpty(assetPath)) {
			return null;
		}
		InputStream is = null;
		try {
			is = context.getAssets().open(assetPath);
			result = ToastHelper.readString(is);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ToastHelper.closeQuietly(is);
		}
		return result;
	}

	/**
	 * range must be greater than zero, since a modulo by zero throws ArithmeticException. The
	 * random double lies in [0, 3*range), is truncated and is then reduced modulo range. For range
	 * 5, a random 0.5 gives 7.5, which truncates to 7, and 7 % 5 is 2.
	 */
	public static int randomIndex(int range) {
		double num = Math.random() * range * 3;
		return (int)Math.abs(num) % range;
	}

	/**
	 * 统计前一天的记录数量
	 */
	public static int countPreviousDayStudy(Context context) {
		// Returns zero without querying when AccountManager has no user or the user's uid is null.
		User user = AccountManager.getInstance(context).getUser();
		int num = 0;
		if (user != null && user.uid != null) {
			// The DAO takes whole seconds as int, so todayStartMillis is divided by 1000 first.
			// The window is the 86400 seconds that end at that point.
			int todayStartTime = (int)(TimeUtil.todayStartMillis()/1000);
			num = DaoProvider.getTaskDao(context).countBetween(user.uid, todayStartTime - 86400, todayStartTime);
		}
		return num;
	}
	/**
	 * 统计今天的记录数量
	 */
	public static int countNextDayStudy(Context context) {
		User user = AccountManager.getInstance(context).getUser();
		int num = 0;
		if (user != null && user.uid != null) {
			int todayStartTime = (int)(TimeUtil.todayStartMillis()/1000);
			// Same as countPreviousDayStudy, but the window starts at today's start and runs 86400
			// seconds forward.
			num = DaoProvider.getTaskDao(context).countBetween(user.uid, todayStartTime, todayStartTime + 86400);
		}
		return num;
	}

	public static String getOwnMetaData(Context context, String key) {
		return getMetaData(context, context.getPackageName(), key);
	}

	/**
	 * 获取某应用的某个meta-data值，注意只能获取String的meta-data
	 */
	public static String getMetaData(Context context, String packageName, String key) {
		String value = null;
		try {
			// GET_META_DATA is what makes metaData get filled in. If the app has no meta-data at
			// all, metaData is null, and the resulting exception leaves value null. A key that
			// holds a non-String value also yields null from Bundle.getString.
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			value = info.metaData.getString(key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * 计算每一项的宽度，每行3个，最大不超过48dp
	 */
	public static int calcGridItemWidth(Context context, int gviewWidth) {
		// The divisor is gviewWidth / 3 rounded up. For example, gviewWidth 7 gives 3, so a 1080px
		// screen at density 3 (22dp = 66px) gives (1080 - 66) / 3 = 338px, which is then capped at
		// 48dp = 144px. gviewWidth 0 makes the divisor 0 and throws ArithmeticException.
		int itemWidth = (ToastHelper.getScreenWidth(context)-ToastHelper.dpToPx(context, 22))/(gviewWidth%3>0?gviewWidth/3+1:gviewWidth/3);
		int maxWidth = ToastHelper.dpToPx(context, 48);
		return itemWidth<=maxWidth?itemWidth:maxWidth;
	}

	/**
	 * 获取exception的堆栈报错字符串
	 */
	public static String getStackTraceString(Throwable e) {
		// Only the stack frames are written, each followed by a newline. The throwable's type,
		// message and cause chain are not included.
		StringBuilder sb = new StringBuilder();
		StackTraceElement[] stackTrace = e.getStackTrace();
		for (StackTraceElement stackTraceElement : stackTrace) {
			sb.append(stackTraceElement.toString()).append("\n");
		}
		return sb.toString();
	}

	/**
	 * 在指定文件中写入字符串
	 */
	public static boolean writeStringToFile(String content, String fileName) {
		try {
			File file = new File(fileName);
			if (!file.exists()) {
				file.createNewFile();
			}
			// FileWriter without the append flag replaces any existing content and uses the
			// platform default charset. close runs in finally even if write throws.
			FileWriter fileWriter = new FileWriter(fileName);
			try {
				fileWriter.write(content);
			} finally {
				fileWriter.close();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static String readFileToString(File file) {
		String result = null;
		try {
			// Any failure, including a missing file, leaves result null.
			FileInputStream fis = new FileInputStream(file);
			result = ToastHelper.readString(fis);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 获取当前正在执行的应用进程名
	 */
	public static String getCurrentProcessName(Context context) {
		int pid = android.os.Process.myPid();
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		// Matches this process's pid against the running process list, and returns null when no
		// entry matches.
		for (ActivityManager.RunningAppProcessInfo process : am.getRunningAppProcesses()) {
			try {
				if (process.pid == pid) {
					return process.processName;
				}
			} catch (Exception e) {
			}
		}
		return null;
	}

}
