/*
 * Returns a random UUID kept in the file INSTALLATION_UUID in the app's files directory: the first
 * call writes a new one, and later calls read it back. The method is synchronized on the class, so
 * concurrent first calls in one process do not write two different ids. Any I/O error gives null
 * instead of an exception.
 */
package com.fenreria.sdk.core;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class InstallationId {

    public synchronized static String getInstallationId(Context context) {
        String id = null;
        File installation = new File(context.getFilesDir(), "INSTALLATION_UUID");
        try {
            if (!installation.exists()) {
                id = UUID.randomUUID().toString();
                writeInstallationFile(installation, id);
            } else {
                id = readInstallationFile(installation);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return id;
    }

    private static String readInstallationFile(File installation)
            throws IOException {
        RandomAccessFile file = new RandomAccessFile(installation, "r");
        // Reads the whole file, which holds the UUID string written below.
        byte[] bytes = new byte[(int) file.length()];
        file.readFully(bytes);
        file.close();
        return new String(bytes);
    }

    private static void writeInstallationFile(File installation, String id)
            throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        // Writing and reading both use the platform default charset, which round-trips the ASCII
        // UUID text.
        out.write(id.getBytes());
        out.close();
    }
}
