/*
 * Keeps downloaded files in an "adflyassets" folder under the app cache directory, falling back to
 * the external cache when getCacheDir returns null. Each URL maps to one file named by the hex
 * hashCode of the URL plus its extension. getCachedFile returns an existing file and refreshes its
 * modification time. saveFile moves a finished temp file into place and then calls trimCache,
 * which deletes the least recently modified files once the folder passes its size limit. cacheDir
 * is a static field set by the private constructor and read by every instance method.
 */
package com.fenreria.sdk;

import android.content.Context;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public class CacheDirectory {
    private static CacheDirectory instance;
    private static File cacheDir;
    private CacheDirectory(Context context) {
        if (context.getCacheDir() != null) {
            cacheDir = new File(context.getCacheDir(), "adflyassets");
        } else {
            cacheDir = new File(context.getExternalCacheDir(), "adflyassets");
        }
        if (cacheDir.getParentFile() != null && !cacheDir.getParentFile().exists()) {
            cacheDir.getParentFile().mkdir();
        }
        if (!cacheDir.exists()) {
            cacheDir.mkdir();
        }
    }

    /**
     * The first context passed creates the singleton; the contexts given in later calls are
     * ignored.
     */
    public static synchronized CacheDirectory getInstance(Context context) {
        if (instance == null) {
            synchronized (CacheDirectory.class) {
                if (instance == null) {
                    instance = new CacheDirectory(context);
                }
            }
        }
        return instance;
    }

    /**
     * Returns the cache file name for the given URL, built from the URL's hash.
     */
    public static String getFileName(String url) {
        return Integer.toHexString(url.hashCode()) + FileExtensionUtils.getFileExtension(url);
    }

    /**
     * trimCache sorts by this timestamp, so a file read through getCachedFile moves to the back of
     * the deletion order.
     */
    private synchronized void touchFile(File file) {
        file.setLastModified(System.currentTimeMillis());
    }

    public File getCachedFile(String url) {
        // 实际文件不存在, 则直接返回 null
        String fileName = getFileName(url);

        File result;
        String targetPath = cacheDir + File.separator + fileName;
        result = new File(targetPath);
        if (result.exists()) {
            touchFile(result);
            return result;
        }
        return null;
    }

    public File saveFile(String url, File tmpFile) {
        String fileName = getFileName(url);
        String targetPath = cacheDir + File.separator + fileName;
        File targetFile = new File(targetPath);
        // An older copy is removed first so that renameTo does not fail on an existing target; if
        // the rename still fails, null is returned and tmpFile stays where it was.
        if (targetFile.exists()) {
            targetFile.delete();
        }
        // 重命名(转移到目标目录)
        if (tmpFile.renameTo(targetFile)) {
            // 保存成功，出发缓存数据清理
            trimCache();
            return targetFile;
        }
        return null;
    }

    /**
     * Returns the absolute path to a directory where the media cache bytes are stored, creating it if missing.
     */
    public String getCacheDirPath() {
        if (cacheDir.getParentFile() != null && !cacheDir.getParentFile().exists()) {
            cacheDir.getParentFile().mkdir();
        }

        if (!cacheDir.exists()) {
            cacheDir.mkdir();
        }

        return cacheDir.getAbsolutePath();
    }

    /**
     * Orders files by ascending last-modified time, oldest first.
     */
    private static class LastModifiedComparator implements Comparator {
        public int compareLastModified(File f1, File f2) {
            if (f1.lastModified() > f2.lastModified()) {
                return 1;
            }
            if (f1.lastModified() == f2.lastModified()) {
                return 0;
            }
            return -1;
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareLastModified((File) o1, (File) o2);
        }
    }

    public synchronized void trimCache() {
        if (!cacheDir.exists()) {
            return;
        }

        File[] assets = cacheDir.listFiles();

        if (assets == null) {
            return;
        }

        int dirSize = 0;
        for (int i = 0; i < assets.length; i++) {
            dirSize += assets[i].length();
        }

        String tag = "dirSize: " + FileSizeFormatter.formatSize(dirSize);

        // The limit is 150 * 1024 * 1024 = 157,286,400 bytes, summed over the folder's direct
        // entries.
        if (dirSize > 150 * 1024 * 1024) {
            tag += "dirSize large then " + FileSizeFormatter.formatSize(150 * 1024 * 1024) + ", free cache";
            // 删除最久未使用的
            int numberToDelete = (int) (assets.length * 0.4 + 1);

            Arrays.sort(assets, new LastModifiedComparator());

            for (int i = 0; i < numberToDelete; i++) {
                assets[i].delete();
            }
        }
    }
}
