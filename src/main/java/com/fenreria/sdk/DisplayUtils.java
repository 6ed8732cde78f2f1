/*
 * Static helpers that read screen size, display cutout configuration and pixel density from a
 * Context.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class DisplayUtils {

    public static int[] getScreenSize(Context context) {

        int resultArr[] = new int[2];

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        // From API 17, getRealSize() replaces the metrics values with the display's full size,
        // including areas used by system decorations such as the navigation bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display = wm.getDefaultDisplay();
            Point point = new Point();
            display.getRealSize(point);
            width = point.x;
            height = point.y;

        }

        resultArr[0] = width;
        resultArr[1] = height;

        return resultArr;
    }

    public static boolean hasDisplayCutout(Context context) {

        try {
            Resources resources = context.getResources();
            // Looks up a framework string resource by name; getIdentifier returns 0 when it
            // doesn't exist, which counts as no cutout, as does any exception.
            int id        = resources.getIdentifier("config_mainBuiltInDisplayCutout", "string", "android");

            String cutOut =  id > 0 ? resources.getString(id) : null;

            if (cutOut == null) return false;

            return !TextUtils.isEmpty(cutOut);

        } catch (Exception e) {
            return false;
        }

    }

    public static int getScreenWidth(Context context) {
        // Reads resource display metrics, which can be smaller than the real width returned by
        // getScreenSize().
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int dpToPx(Context context, int dp) {
        // Rounded to the nearest pixel, e.g. 15 dp at density 2.75 gives 41.25, so 41.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
