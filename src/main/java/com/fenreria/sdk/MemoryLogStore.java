/*
 * Keeps log lines in memory under the same store contract as the disk version. Lines build up in a
 * buffer, which is moved into chunks as one entry when it passes 2048 characters. markUploading
 * moves a chunk to tempChunks, and only tempChunks can be read. resumeFile moves it back, and
 * removeUploading drops it.
 */
package com.fenreria.sdk;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

class MemoryLogStore implements StatsManager.LogStore {
    /**
     * Holds the lines not yet flushed, joined by "\n" with no trailing newline.
     */
    private StringBuffer buffer = new StringBuffer();

    private Hashtable<String, String> chunks = new Hashtable<String, String>();
    private Hashtable<String, String> tempChunks = new Hashtable<String, String>();

    public MemoryLogStore() {

    }

    private void appendLine(String line) {
        if (buffer.length() > 0) {
            buffer.append("\n");
        }
        buffer.append(line);
    }

    public synchronized boolean insertLog(int level, String content) {
        // Checked before appending: a buffer at 2000 characters takes a 100-character line and
        // reaches 2101, and that text is flushed on the next insert.
        if (buffer.length() > 2048L) {
            flushBufferToChunk();
            StatsManager.uploadPendingLogs();
        }

        appendLine(content);
        return true;
    }

    /**
     * Lists only chunks not marked as uploading.
     */
    public List<String> getKeys() {
        List<String> keys = new ArrayList<String>();

        for (Enumeration<String> em = chunks.keys(); em.hasMoreElements() ;) {
            keys.add(em.nextElement());
        }

        return keys;
    }

    @Override
    public String readLogContent(String name) {
        return tempChunks.get(name);
    }

    // to chunks

    public boolean flushBufferToChunk() {
        // An empty buffer makes no chunk and returns false.
        if (buffer.length() <= 0) {
            return false;
        }

        String line = buffer.toString();
        // reset buffer

        buffer.delete(0, buffer.length());
        // make key

        String key = System.currentTimeMillis() + ":" + line.length();
        chunks.put(key, line);

        return true;
    }

    @Override
    public boolean markUploading(String key) {
        // Returns false if the key is unknown or already marked.
        String data = chunks.remove(key);
        if (data != null) {
            tempChunks.put(key, data);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean resumeFile(String key) {
        String data = tempChunks.remove(key);
        if (data != null) {
            chunks.put(key, data);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean removeUploading(String name) {
        String data = tempChunks.remove(name);
        if (data != null) {
            return true;
        } else {
            return false;
        }
    }
}
