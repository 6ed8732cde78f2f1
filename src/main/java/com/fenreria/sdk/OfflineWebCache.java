/*
 * Maps URLs to files in an offlineweb folder under the app cache directory, naming each file by
 * the hex hash of the URL plus its extension. Also reports whether a file exists, deletes it,
 * updates its timestamp or sums the folder size. LastModifiedComparator orders files oldest first.
 */
package com.fenreria.sdk;

import android.content.Context;

import java.io.File;
import java.util.Comparator;

public class OfflineWebCache {
	public static String getCachedPath(Context context, String key, boolean ignorePathQuery) {
		String dir = getCacheDirectory(context);
		return findCachedFile(dir, key, ignorePathQuery);
	}

	public static String findCachedFile(String directory, String key, boolean ignorePathQuery) {
		String fileName = buildFileName(key, ignorePathQuery);
		File file = new File(directory, fileName);
		if (file.exists()) {
			return file.getAbsolutePath();
		}
		return null;
	}

	public static boolean deleteCachedFile(Context context, String key) {
		String dir = getCacheDirectory(context);
		// The key is used as the file name directly, not passed through buildFileName.
		File file = new File(dir, key);
		if (file.exists()) {
			return file.delete();
		}
		return false;
	}

	/**
	 * Falls back to the external cache when getCacheDir is null; mkdir creates only the last
	 * level, and null is returned if it fails.
	 */
	public static String getCacheDirectory(Context context) {
		String path;
		if (context.getCacheDir() != null) {
			path = context.getCacheDir() + File.separator + "offlineweb";
		} else {
			path = context.getExternalCacheDir() + File.separator + "offlineweb";
		}
		File dir = new File(path);
		if (!dir.exists()) {
			boolean result = dir.mkdir();
			if (!result) {
				return null;
			}
		}
		return path;
	}

	public static String buildFileName(String url, boolean stripQuery) {
		if (stripQuery) {
			url = UrlUtils.stripQuery(url);
		}
		// Example: a hashCode of 255 gives "ff" before the extension; a negative hash gives eight
		// hex digits, as toHexString treats it as unsigned.
		return Integer.toHexString(url.hashCode()) + FileExtensionUtils.getFileExtension(url);
	}

	/**
	 * Synchronized on the class, so concurrent touch calls run one at a time.
	 */
	public synchronized static void touch(File file) {
		file.setLastModified(System.currentTimeMillis());
	}

	public static long getCacheSize(Context context) {
		String dir = getCacheDirectory(context);
		return getDirectorySize(dir);
	}

	public static long getDirectorySize(String dir) {
		if (dir == null) {
			return 0;
		}
		File file = new File(dir);
		if (file.exists() && file.isDirectory()) {
			return FileUtils.getFolderSize(file);
		}
		return 0;
	}

	/**
	 * Ascending by last-modified time, so sorting puts the oldest file first.
	 */
	public static class LastModifiedComparator implements Comparator<File> {
		@Override
		public int compare(File file1, File file2) {
			if (file1.lastModified() > file2.lastModified()) {
				return 1;
			} else if (file1.lastModified() == file2.lastModified()) {
				return 0;
			} else {
				return -1;
			}
		}
	}
}
