/*
 * Keeps log lines on disk in one directory and moves them through a file-rename cycle for upload.
 * Each line is appended to a store file. Once that file passes 2048 bytes, every "store.txt" file
 * in the directory is renamed into one of 20 rotating upload_N.txt slots and
 * StatsManager.uploadPendingLogs is called. To upload, callers list slot names with
 * listUploadFiles and pass one to markUploading, which renames it to ".tmp" so it leaves the
 * listing. They then read it with readLogContent and finish with removeUploading, which deletes
 * it, or resumeFile, which puts it back.
 */
package com.fenreria.sdk;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

class DiskLogStorage implements StatsManager.LogStore {

    /**
     * Directory for the store file and all upload slots; every instance method checks it for null
     * first and then returns false, null or an empty list.
     */
    private String dirPath = null;
    private String storeFilePath;


    /**
     * The store file is dir/store.txt or dir/<spName>_store.txt; both end in "store.txt", which is
     * the suffix listStoreFiles matches.
     */
    public DiskLogStorage(boolean isSharedPreferences, String spName, String spPath) {
        dirPath = spPath;
        if (isSharedPreferences) {
            storeFilePath = dirPath + File.separator + "store.txt";
        } else {
            storeFilePath = dirPath + File.separator + spName + "_" + "store.txt";
        }
    }

    private List<File> listStoreFiles() {
        if (dirPath == null) {
            return new ArrayList<File>();
        }
        File dir = new File(dirPath);
        List<File> files = new ArrayList<File>();

        if (dir.exists()) {
            // Matching by suffix picks up every store file in the directory, not only this
            // instance's storeFilePath.
            for (File file : dir.listFiles()) {
                if (!file.getName().endsWith("store.txt")) {
                    continue;
                }
                files.add(file);
            }
        }

        return files;
    }

    private boolean moveToUpload(File storeFile) {
        if (dirPath == null) {
            return false;
        }

        if (storeFile.exists()) {
            // The store file takes the first free upload slot, or the slot freed by rotation when
            // all 20 are taken.
            File upFile = nextUploadFile(dirPath);
            return storeFile.renameTo(upFile);
        } else {
            return false;
        }
    }

    private static boolean appendLine(File f, String line) {
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(f, true);

            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);

            // The stream is in append mode, so the length is the existing content; a newline goes
            // only between lines, giving "a\nb" with no trailing newline.
            if (f.length() != 0) {
                outputStreamWriter.write("\n");
            }

            outputStreamWriter.write(line);
            outputStreamWriter.flush();
            outputStreamWriter.close();
            return true;
        } catch (IOException ex) {
            Log.e("Stats DiskLog", ex.getMessage());
            return false;
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException ex) {
                    Log.e("Stats DiskLog", ex.getMessage());
                }
            }
        }
    }

    /**
     * Returns the lowest-numbered upload_i.txt (i from 0 to 19) that does not exist; a slot
     * renamed to ".tmp" counts as free.
     */
    private static File nextUploadFile(String dirPath) {

        File file = null;

        for (int i=0; i<20; ++i) {
            String filename = String.format("%s_%d.txt", "upload", i);
            file = new File(dirPath + File.separator + filename);
            if (!file.exists()) {
                break;
            }

            file = null;
        }

        // All 20 slots exist: upload_0 is deleted, upload_1..upload_19 each shift down one, and
        // upload_19 is returned, now empty.
        if (file == null) {

            // find 0 index name
            String filename = String.format("%s_%d.txt", "upload", 0);
            file = new File(dirPath + File.separator + filename);
            file.delete();

            for (int i=1; i < 20; ++i) {
                filename = String.format("%s_%d.txt", "upload", i);
                File slotFile = new File(dirPath + File.separator + filename);
                String previousName = String.format("%s_%d.txt", "upload", i-1);
                File previousSlot = new File(dirPath + File.separator + previousName);

                if (slotFile.exists()) {
                    if (!slotFile.renameTo(previousSlot)) {
                        Log.e("Stats DiskLog", "rename: " + filename + " failed.");
                    }
                }
            }

            String lastSlotName = String.format("%s_%d.txt", "upload", 19);
            file = new File(dirPath + File.separator + lastSlotName);
        }

        return file;
    }

    public boolean insertLog(int level, String content) {
        if (dirPath == null) {
            Log.e("Stats DiskLog", "insertLog error: mStorePath is null");
            return false;
        }

        File storeFile = new File(storeFilePath);
        if (storeFile.exists()) {
            // The size is checked before appending, so the line that crosses 2048 bytes stays in
            // the store file; for example, at 2000 bytes a 100-byte line makes 2101, and the next
            // insert rotates before writing.
            if (storeFile.length() > 2048L) {
                moveStoreFilesToUpload();
                StatsManager.uploadPendingLogs();
            }
        }

        // After rotation the store file is gone and is recreated empty; if a directory sits at
        // that path, createNewFile returns false and the log is dropped.
        if (!storeFile.exists() || storeFile.isDirectory()) {
            try {
                if (!storeFile.createNewFile()) {
                    return false;
                }

            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        return appendLine(storeFile, content);
    }

    public List<String> listUploadFiles() {
        if (dirPath == null) {
            return new ArrayList<String>();
        }
        File dir = new File(dirPath);
        List<String> files = new ArrayList<String>();

        File[] fileArray;
        if (dir.exists() && (fileArray = dir.listFiles()) != null) {
            for (File file : fileArray) {
                // Files ending in ".tmp" are being uploaded and are left out, so one slot cannot
                // be handed out twice.
                if (!file.getName().startsWith("upload")
                        || file.getName().endsWith(".tmp")) {
                    continue;
                }

                files.add(file.getName());
            }
        }

        return files;
    }

    @Override
    public String readLogContent(String name) {
        if (dirPath == null) {
            return null;
        }

        // Reads the ".tmp" name, so content is only readable after markUploading has renamed the
        // slot.
        File file = new File(dirPath + File.separator + name + ".tmp");
        try {
            return FileUtils.readFile(file, Charset.defaultCharset());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public boolean moveStoreFilesToUpload() {
        if (dirPath == null) {
            return false;
        }
        // True if at least one store file was renamed into a slot.
        boolean ret = false;
        try {
            for (File file : listStoreFiles()) {

                if (moveToUpload(file)) {
                    ret = true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return ret;
    }

    @Override
    public boolean markUploading(String fileName) {
        if (dirPath == null) {
            return false;
        }

        String path = dirPath + File.separator + fileName;
        File oldFile = new File(path);
        File tmpFile = new File(path + ".tmp");
        // Renaming to ".tmp" hides the slot from listUploadFiles until removeUploading or
        // resumeFile.
        return oldFile.renameTo(tmpFile);
    }

    @Override
    public boolean removeUploading(String fileName) {
        if (dirPath == null) {
            return false;
        }

        String path = dirPath + File.separator + fileName;
        File tmpFile = new File(path + ".tmp");
        return tmpFile.delete();
    }

    @Override
    public boolean resumeFile(String name) {
        if (dirPath == null) {
            return false;
        }

        String orgFileName = dirPath + File.separator + name;
        File originalFile = new File(orgFileName);
        File uploadingFile = new File(orgFileName + ".tmp");
        boolean result = false;

        // The original name may already be taken by a newer upload, since nextUploadFile treated
        // it as free; the file then goes to the next free or rotated slot.
        if ( (result = uploadingFile.renameTo(originalFile)) == false) {
            result = uploadingFile.renameTo(nextUploadFile(dirPath));
        }

        return result;
    }
}
