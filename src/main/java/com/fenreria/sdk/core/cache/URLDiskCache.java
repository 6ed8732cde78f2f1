/*
 * Maps URLs to files in one cache directory, naming each file by the hex hash of its URL plus an
 * extension, and evicts the oldest files when the directory grows too large. loadCacheFile
 * refreshes a file's modification time on every hit, and freeCache sorts by that time through
 * FileAgeComparator, so eviction follows least-recent use. setURLDownloaded renames a finished
 * temp file into place and then runs freeCache.
 */
package com.fenreria.sdk.core.cache;

import android.content.Context;

import com.fenreria.sdk.FileExtensionUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public class URLDiskCache {

    public static URLDiskCache instance = null;
    /**
     * Static, and rewritten by every constructor call; because getInstance creates only one
     * instance, it is set once in normal use.
     */
    public static String cacheDirPath;

    /**
     * Falls back to external cache storage when the internal cache directory is null. mkdir
     * creates only the final adflyassets level.
     */
    public URLDiskCache(Context context) {
        if (context.getCacheDir() != null) {
            cacheDirPath = context.getCacheDir() + File.separator + "adflyassets";
        } else {
            cacheDirPath = context.getExternalCacheDir() + File.separator + "adflyassets";
        }
        File cacheDir = new File(cacheDirPath);
        if (!cacheDir.exists()) {
            cacheDir.mkdir();
        }
    }

    public static synchronized URLDiskCache getInstance(Context context) {
        if (null == instance) {
            synchronized (URLDiskCache.class) {
                if (instance == null) {
                    instance = new URLDiskCache(context);
                }
            }
        }
        return instance;
    }

    /**
     * The name depends only on the URL string, so equal URLs map to the same file and the name
     * serves as the cache key across app runs.
     */
    public static String convertUrlToFilename(String urlStr) {
        String hexStr = Integer.toHexString(urlStr.hashCode());
        String extension = FileExtensionUtils.getFileExtension(urlStr);
        return hexStr + extension;
    }

    /**
     * A hit updates lastModified, which makes the file the newest in freeCache's eviction order.
     */
    public File loadCacheFile(String urlStr) {
        String fileName = convertUrlToFilename(urlStr);
        String absolutePath = cacheDirPath + File.separator + fileName;
        File file = new File(absolutePath);
        if (file.exists()) {
            synchronized (this) {
                file.setLastModified(System.currentTimeMillis());
            }
            return file;
        }
        return null;
    }

    public boolean removeCacheFile(String urlStr) {
        String fileName = convertUrlToFilename(urlStr);
        String absolutePath = cacheDirPath + File.separator + fileName;
        File file = new File(absolutePath);
        return file.delete();
    }

    /**
     * Any older copy is deleted first so that renameTo can succeed. Returns null if the rename
     * fails, leaving the temp file in place.
     */
    public File setURLDownloaded(String urlStr, File tmpF) {
        String fileName = convertUrlToFilename(urlStr);
        String absolutePath = cacheDirPath + File.separator + fileName;
        File file = new File(absolutePath);
        if (file.exists()) {
            file.delete();
        }
        if (tmpF.renameTo(file)) {
            freeCache();
            return file;
        }
        return null;
    }

    public String getCacheDir() {
        return cacheDirPath;
    }

    /**
     * Deletes every file in the directory, including temp files of downloads still in progress.
     */
    public void clearCache() {
        File f = new File(cacheDirPath);
        File[] files = f.listFiles();
        if (files == null) return;
        for (File file: files) {
            file.delete();
        }
    }

    // Once the directory exceeds 150 MB, deletes the least recently used ~40% of files.
    public synchronized void freeCache() {
        File f = new File(cacheDirPath);
        File[] files = f.listFiles();
        if (files == null) {
            return;
        }
        // Example: 10 files totalling 160 MB exceed the limit, so removeFactor is (int)(4.0 + 1) =
        // 5 and the five oldest files are deleted.
        int dirSize = 0;
        for (int i = 0; i < files.length; i++) {
            dirSize += files[i].length();
        }

        if (dirSize > 150 * 1024 * 1024) {
            int removeFactor = (int)((0.4 * files.length) + 1);
            // Ascending order puts the least recently modified files first, so the deletion loop
            // starts with them.
            Arrays.sort(files, new FileAgeComparator());
            for (int i = 0; i < removeFactor; i++) {
                files[i].delete();
            }
        }

    }

    /**
     * Orders files by lastModified ascending; files with equal times compare as 0.
     */
    public static class FileAgeComparator implements Comparator {

        @Override
        public int compare(Object o1, Object o2) {
            File file1 = (File)o1;
            File file2 = (File)o2;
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
