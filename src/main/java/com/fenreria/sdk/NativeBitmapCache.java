/*
 * Wraps a BitmapCacheCore that is loaded from a file and puts its operations behind this object's
 * monitor. Each method that touches the core is synchronized. The constructor streams the named
 * file into the core. release drops the core, isReleased reports that it was dropped, and finalize
 * calls release when the object is collected.
 */
package com.fenreria.sdk;

import android.graphics.Bitmap;

import androidx.annotation.IntRange;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

final class NativeBitmapCache {
    private BitmapCacheCore cache = new BitmapCacheCore();

    /**
     * Load failures become AdException codes: 1 when the file cannot be opened (it carries the
     * exception message), and 2 when the core's load returns 2. The file length is narrowed to int
     * by the cast.
     */
    NativeBitmapCache(String filename) throws AdException {
        File file = new File(filename);
        try {
            FileInputStream is = new FileInputStream(file);
            int error = cache.load(is, (int) file.length());
            if (error == 2) {
                throw new AdException(2, "open error");
            }
        } catch (FileNotFoundException e) {
            throw new AdException(1, e.getMessage());
        }
    }

    /**
     * The order is add, then trim, then create. create therefore receives the count after
     * trimming, and its long result is returned.
     */
    synchronized long addBitmap(Bitmap bitmap) {
        cache.add(bitmap);
        cache.trim();
        return cache.create(cache.count());
    }

    synchronized void release() {
        cache.destroy();
        cache = null;
    }

    synchronized long getHandle() {
        return 0;
    }

    synchronized boolean flush() {
        cache.flushCache();
        return true;
    }

    synchronized void onTrim() {

    }

    synchronized int getByteSize() {
        return cache.byteSize();
    }

    synchronized int getFreeCount() {
        return cache.freeCount();
    }

    /**
     * Returns count(), the same value that getBitmapCount returns.
     */
    synchronized int getCapacity() {
        return cache.count();
    }

    synchronized int getBitmapCount() {
        return cache.count();
    }

    synchronized int getUsedCount() {
        return cache.usedCount();
    }

    /**
     * Replaces by removing the entry at index and then adding the bitmap. The index itself is
     * never passed to add.
     */
    synchronized void putBitmap(@IntRange(from = 0, to = Integer.MAX_VALUE) int index, Bitmap bitmap) {
        cache.remove(index);
        cache.add(bitmap);
    }

    synchronized boolean isReleased() {
        return cache == null;
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            release();
        } finally {
            super.finalize();
        }
    }

    synchronized int getMemoryUsage() {
        return cache.memoryUsage();
    }

    synchronized int getHits() {
        return cache.hits();
    }

    synchronized int getMisses() {
        return cache.misses();
    }

    /**
     * Returns whether the cache is empty
     *
     * @return true if the cache is empty
     */
    synchronized boolean isEmpty() {
        return cache.isEmpty();
    }
}
