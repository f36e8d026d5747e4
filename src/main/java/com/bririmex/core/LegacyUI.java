package com.bririmex.core;

import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

/**
 * Hides the system bars and lets content draw behind them. Every framework call goes through
 * reflection, so a method or field missing on the running API level is skipped silently.
 */
public class LegacyUI {
    // Calls the named method reflectively and ignores any failure.
    private static void callViewMethod(View view, String methodName, Class[] parameterTypes, Object[] args) {
        try {
            View.class.getMethod(methodName, parameterTypes).invoke(view, args);
        } catch (Exception ignored) {
        }
    }

    /**
     * Same contract as callViewMethod, but for Window: any failure, including a missing method, is
     * ignored.
     */
    private static void callWindowMethod(Window window, String methodName, Class[] parameterTypes, Object[] args) {
        try {
            Window.class.getMethod(methodName, parameterTypes).invoke(window, args);
        } catch (Exception ignored) {
        }
    }

    // Returns 0 when the flag does not exist.
    private static int getWindowManagerFlag(String fieldName) {
        try {
            return WindowManager.LayoutParams.class.getField(fieldName).getInt(null);
        } catch (Exception ignored) {
            return 0;
        }
    }

    public static void hideSystemUI(Window window) {
        callViewMethod(window.getDecorView(), "setSystemUiVisibility", new Class[]{Integer.TYPE}, new Object[]{5894});
    }

    public static void updateSystemUiVisibility(Window window) {
        // API 30 and above use WindowInsetsController. Older levels fall through to
        // setSystemUiVisibility and window flags.
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController insetsController = window.getInsetsController();
            // The controller may be null. The status-bar colour and decor-fits calls below still
            // run in that case.
            if (insetsController != null) {
                insetsController.hide(WindowInsets.Type.statusBars());
                insetsController.hide(WindowInsets.Type.navigationBars());
                insetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
            callWindowMethod(window, "setStatusBarColor", new Class[]{Integer.TYPE}, new Object[]{0});
            // With false, the content is laid out under the system bars instead of being inset by
            // them.
            callWindowMethod(window, "setDecorFitsSystemWindows", new Class[]{Boolean.TYPE}, new Object[]{Boolean.FALSE});
            return;
        }
        callViewMethod(window.getDecorView(), "setSystemUiVisibility", new Class[]{Integer.TYPE}, new Object[]{5378});
        callWindowMethod(window, "setStatusBarColor", new Class[]{Integer.TYPE}, new Object[]{0});
        int windowManagerFlag = getWindowManagerFlag("FLAG_LAYOUT_NO_LIMITS");
        int windowManagerFlag2 = getWindowManagerFlag("FLAG_TRANSLUCENT_STATUS");
        int windowManagerFlag3 = getWindowManagerFlag("FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS");
        Class[] parameterTypes = {Integer.TYPE, Integer.TYPE};
        Integer flagValue = Integer.valueOf(windowManagerFlag);
        // The same value is passed as both flags and mask, so only that bit is set and all other
        // window flags are kept.
        callWindowMethod(window, "setFlags", parameterTypes, new Object[]{flagValue, flagValue});
        callWindowMethod(window, "clearFlags", new Class[]{Integer.TYPE}, new Object[]{Integer.valueOf(windowManagerFlag2)});
        callWindowMethod(window, "addFlags", new Class[]{Integer.TYPE}, new Object[]{Integer.valueOf(windowManagerFlag3)});
    }
}
