package com.valbelix.lib.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Files and external storage.
 */
public class FileUtils {

	/** True when external storage is mounted read-write. */
	public static boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isExternalStorageAvailable(Context context) {
		return isExternalStorageAvailable();
	}

	public static boolean isStorageAvailable() {
		return isExternalStorageAvailable();
	}

	public static boolean isStorageAvailable(Context context) {
		return isExternalStorageAvailable();
	}

	public static boolean isSdCardAvailable() {
		return isExternalStorageAvailable();
	}

	public static boolean isSdCardAvailable(Context context) {
		return isExternalStorageAvailable();
	}

	public static boolean isAvailable() {
		return isExternalStorageAvailable();
	}

	public static boolean isAvailable(Context context) {
		return isExternalStorageAvailable();
	}

	public static boolean checkSdcard(Context context) {
		return isExternalStorageAvailable();
	}

	public static boolean isSdcardMounted() {
		return isExternalStorageAvailable();
	}

	public static boolean isMounted() {
		return isExternalStorageAvailable();
	}

	public static boolean hasExternalStorage() {
		return isExternalStorageAvailable();
	}

	public static boolean isStorageReady() {
		return isExternalStorageAvailable();
	}

	/** The directory's path, or null when there is no directory. */
	public static String getDirPath(File dir) {
		return dir == null ? null : dir.getAbsolutePath();
	}

	public static boolean exists(File file) {
		return file != null && file.exists();
	}

	public static boolean exists(String path) {
		return path != null && exists(new File(path));
	}

	public static boolean fileExists(String path) {
		return exists(path);
	}

	public static boolean isFileExist(File file) {
		return exists(file);
	}

	public static boolean isFileExists(File file) {
		return exists(file);
	}

	/** True for an existing, non-empty plain file. */
	public static boolean isFileValid(File file) {
		return file != null && file.isFile() && file.length() > 0;
	}

	/** Makes the directory and its parents; true when the directory is there afterwards. */
	public static boolean mkdirs(File dir) {
		return dir.isDirectory() || dir.mkdirs();
	}

	/** Makes the file (empty) and its parent directories unless it exists; true when it is there. */
	public static boolean createNewFile(File file) {
		try {
			File parent = file.getParentFile();
			if (parent != null) {
				mkdirs(parent);
			}
			return file.exists() || file.createNewFile();
		} catch (IOException e) {
			return false;
		}
	}

	public static boolean createFile(String path) {
		return createNewFile(new File(path));
	}

	public static boolean prepareFile(String path) {
		return createFile(path);
	}

	public static boolean delete(File file) {
		return file != null && file.delete();
	}

	public static boolean delete(String path) {
		return path != null && delete(new File(path));
	}

	public static boolean deleteFile(File file) {
		return delete(file);
	}

	public static boolean deleteFile(String path) {
		return delete(path);
	}

	/** Deletes the directory with everything in it. */
	public static boolean deleteDir(File dir) {
		if (dir == null) {
			return false;
		}
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory()) {
					deleteDir(child);
				} else {
					child.delete();
				}
			}
		}
		return dir.delete();
	}

	/** Copies the file's bytes, making the target's directories; false on any failure. */
	public static boolean copyFile(File src, File dest) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			File parent = dest.getParentFile();
			if (parent != null) {
				mkdirs(parent);
			}
			out = new FileOutputStream(dest);
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			out.flush();
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			ToastHelper.closeQuietly(in);
			ToastHelper.closeQuietly(out);
		}
	}

	public static boolean copyFile(String src, String dest) {
		return copyFile(new File(src), new File(dest));
	}

	public static long getFileSize(String path) {
		return new File(path).length();
	}

	/**
	 * The digest of the file's bytes with the named algorithm (e.g. "md5"), as lower-case hex, or
	 * null when the file can't be read.
	 */
	public static String getFileDigest(String path, String algorithm) {
		InputStream in = null;
		try {
			MessageDigest digest = MessageDigest.getInstance(algorithm);
			in = new FileInputStream(path);
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				digest.update(buffer, 0, count);
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : digest.digest()) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return null;
		} finally {
			ToastHelper.closeQuietly(in);
		}
	}

	/**
	 * Extracts the zip file into the directory, keeping the entries' folders. With a filter, only
	 * the entries whose names it accepts are extracted.
	 */
	public static void unzip(String zipPath, String targetDir, FilenameFilter filter) throws IOException {
		File dir = new File(targetDir);
		String dirPath = dir.getCanonicalPath();
		ZipInputStream zin = new ZipInputStream(new FileInputStream(zipPath));
		try {
			ZipEntry entry;
			byte[] buffer = new byte[8192];
			while ((entry = zin.getNextEntry()) != null) {
				if (filter != null && !filter.accept(dir, entry.getName())) {
					continue;
				}
				File out = new File(dir, entry.getName());
				String outPath = out.getCanonicalPath();
				if (!outPath.equals(dirPath) && !outPath.startsWith(dirPath + File.separator)) {
					throw new IOException("Entry outside target directory: " + entry.getName());
				}
				if (entry.isDirectory()) {
					mkdirs(out);
					continue;
				}
				mkdirs(out.getParentFile());
				OutputStream os = new FileOutputStream(out);
				try {
					int count;
					while ((count = zin.read(buffer)) != -1) {
						os.write(buffer, 0, count);
					}
				} finally {
					os.close();
				}
			}
		} finally {
			zin.close();
		}
	}
}
