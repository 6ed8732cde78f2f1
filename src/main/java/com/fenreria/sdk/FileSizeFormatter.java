package com.fenreria.sdk;

public class FileSizeFormatter {
    //return file size (KB, MB, etc)
    public static String formatSize(long size) {
        int unit = 1024;
        if (size < unit) return size + " B";
        // exp is floor(log base 1024 of size). For example, 1536 gives exp 1 and "1.5 KB".
        int exp = (int) (Math.log(size) / Math.log(unit));
        String pre = ("KMGTPE").charAt(exp - 1) + "";
        return String.format("%.1f %sB", size / Math.pow(unit, exp), pre);//format to 1 decimal place
    }
}
