/*
 * Finds the current process name and compares it with the app's package name to tell whether the
 * code is running in the main app process.
 */
package com.fenreria.sdk;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class ProcessUtils {
    public static boolean isPackageProcess(Context context) {
        String process = getProcessName();
        String packageName = context.getPackageName();
        return TextUtils.equals(process, packageName);
    }

    public static String getProcessName() {
        // Application.getProcessName() exists only from API 28 (P); a null or empty result there
        // falls through to reading /proc.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String name = Application.getProcessName();
            if (name != null && name.length() > 0) {
                return name;
            }
        }
        try {
            File file = new File("/proc/" + android.os.Process.myPid() + "/" + "cmdline");
            BufferedReader mBufferedReader = new BufferedReader(new FileReader(file));
            // cmdline ends in NUL bytes, and trim() strips them because it removes every char up
            // to U+0020. Any failure, including a file with no line, lands in the catch and yields
            // null, which isPackageProcess treats as a mismatch.
            String name = mBufferedReader.readLine().trim();
            mBufferedReader.close();
            return name;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
