/*
 * Reads the status bar height and switches the status bar icons between dark and light. It uses
 * vendor-specific reflection on some ROMs and the standard light-status-bar flag from API 23 on.
 * setLightStatusBar picks the path from RomChecker and the API level, and the two vendor methods
 * return whether their reflection succeeded.
 */
package com.fenreria.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

@SuppressWarnings({"JavadocReference", "unused", "ALL", "SameParameterValue", "WeakerAccess"})
public class StatusBarUtils {

    /** 获取状态栏高度
     * @param context context
     * @return 状态栏高度的像素值。
     */
    public static int getStatusBarHeight(Context context) {

        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height",
                "dimen", "android");

        // Without the framework dimen the fallback is 24 dp from API 23 and 25 dp before, rounded
        // up. At density 2.75 on API 28 that gives 66 px; at density 1.5 on API 21 it gives 37.5,
        // so 38.
        int height = resourceId > 0
                ? resources.getDimensionPixelSize(resourceId)
                : (int) Math.ceil((Build.VERSION.SDK_INT >= 23 ? 24 : 25) * resources.getDisplayMetrics().density);

        return height;
    }

    /**
     * 设置状态栏图标为深色和魅族特定的文字风格
     *
     * @param window 需要设置的窗口
     * @param dark   是否把状态栏字体及图标颜色设置为深色
     * @return boolean 成功执行返回true
     */
    public static boolean setMeizuLightStatusBar(Window window, boolean dark) {
        boolean result = false;

        if (window != null) {
            try {
                WindowManager.LayoutParams lp = window.getAttributes();
                // These fields exist only on some builds. Elsewhere getDeclaredField throws and
                // the method returns false without touching the window.
                Field darkFlag = WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
                darkFlag.setAccessible(true);
                meizuFlags.setAccessible(true);
                int bit = darkFlag.getInt(null);
                int value = meizuFlags.getInt(lp);
                if (dark) {
                    value |= bit;
                } else {
                    value &= ~bit;
                }
                meizuFlags.setInt(lp, value);
                // The changed flags take effect only once the params are passed back to the
                // window.
                window.setAttributes(lp);
                result = true;
            } catch (Exception e) {

            }
        }

        return result;
    }

    /**
     * 设置状态栏字体图标为深色（MIUI）
     *
     * @param activity - 需要设置的 activity
     * @param dark     - 是否把状态栏字体及图标颜色设置为深色
     * @return boolean 成功执行返回true
     */
    public static boolean setMiuiLightStatusBar(Activity activity, boolean dark) {
        boolean result = false;
        Window window = activity.getWindow();
        if (window != null) {
            Class clazz = window.getClass();
            try {
                int darkModeFlag = 0;
                // A missing class, field or setExtraFlags method throws and is caught, leaving
                // result false and the window unchanged.
                Class layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
                darkModeFlag = field.getInt(layoutParams);
                Method extraFlagField = clazz.getMethod("setExtraFlags", int.class, int.class);
                if (dark) {
                    extraFlagField.invoke(window, darkModeFlag, darkModeFlag);//状态栏透明且黑色字体
                } else {
                    extraFlagField.invoke(window, 0, darkModeFlag);//清除黑色字体
                }
                result = true;

                //同时通过系统API设置状态栏样式
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (dark) {
                        activity.getWindow().getDecorView().setSystemUiVisibility(
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                    } else {
                        activity.getWindow().getDecorView().setSystemUiVisibility(0);
                    }
                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * 设置状态栏黑色文字、图标，
     * 适配MIUI、Flyme和6.0以上版本其他Android
     */
    public static boolean setLightStatusBar(Activity activity, boolean dark) {

        // When RomChecker.isMiui() holds, the vendor path is used only below API 24, and from 24
        // on it falls through to the checks below.
        if (RomChecker.isMiui()
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return setMiuiLightStatusBar(activity, dark);
        }
        if (RomChecker.isFlyme()) {
            // A false result from the vendor method is returned as it is, without trying the
            // standard flag.
            return setMeizuLightStatusBar(activity.getWindow(), dark);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = activity.getWindow().getDecorView();
            // Reads the current flags first, so only the light-status-bar bit changes and the
            // others are kept.
            int ui = decor.getSystemUiVisibility();
            if (dark) {
                ui |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                ui &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decor.setSystemUiVisibility(ui);
            return true;
        }

        // Below API 23 on other ROMs nothing is changed.
        return false;
    }
}
