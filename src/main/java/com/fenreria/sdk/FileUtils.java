/*
 * Reads and writes whole text files through StreamUtils in a given charset, and totals the bytes
 * stored under a folder by walking it recursively.
 */
package com.fenreria.sdk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class FileUtils {

    public static String readFile(File file, Charset charset) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            // Unlike writeText, the charset first goes through StreamUtils.defaultCharsetIfNull
            // before the stream is decoded.
            return StreamUtils.readString(in, StreamUtils.defaultCharsetIfNull(charset));
        }
    }

    public static void writeText(File file, String text, Charset charset, boolean append) throws IOException {
        // With append false, an existing file is truncated first; try-with-resources closes the
        // stream even when writing throws.
        try (OutputStream out = new FileOutputStream(file, append)) {
            StreamUtils.writeString(text, out, charset);
        }
    }

    /**
     * The bytes of all files under the folder, sub-folders included.
     */
    public static long getFolderSize(File folder) {
        long size = 0;
        // listFiles gives null when the path is not a readable folder, so such a path counts as 0
        // bytes.
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                size += file.isDirectory() ? getFolderSize(file) : file.length();
            }
        }
        return size;
    }
}
