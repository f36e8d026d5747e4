/*
 * Puts a window into full-screen immersive mode with a transparent status bar. On Android R and
 * later it hides the status and navigation bars through WindowInsetsController. On older versions
 * it sets system UI visibility flags and window layout flags instead. Methods and fields that may
 * be absent are reached by reflection, so any one that is missing or fails only skips that step.
 */
package com.bririmex.core;

import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

public class LegacyUI {
    // Calls the named method reflectively and ignores any failure.
    private static void callViewMethod(View view, String methodName, Class[] parameterTypes, Object[] args) {
        try {
            View.class.getMethod(methodName, parameterTypes).invoke(view, args);
        } catch (Exception ignored) {
        }
    }

    /**
     * Same reflective pattern as for View: a missing method or a thrown error is ignored and the
     * window stays as it was.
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
            // The field is static, so it is read with a null target.
            return WindowManager.LayoutParams.class.getField(fieldName).getInt(null);
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Unlike the older branch of updateSystemUiVisibility, this also sets LAYOUT_HIDE_NAVIGATION
     * and FULLSCREEN, so it hides the status bar as well as the navigation bar.
     */
    public static void hideSystemUI(Window window) {
        callViewMethod(window.getDecorView(), "setSystemUiVisibility", new Class[]{Integer.TYPE}, new Object[]{View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY});
    }

    public static void updateSystemUiVisibility(Window window) {
        // The insets controller exists only from Android R, so older versions take the flag path
        // below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController insetsController = window.getInsetsController();
            // When there is no controller, the bars are left as they are, but the color and
            // decor-fit calls below still run.
            if (insetsController != null) {
                insetsController.hide(WindowInsets.Type.statusBars());
                insetsController.hide(WindowInsets.Type.navigationBars());
                // Hidden bars come back as transient overlays on a swipe and hide again
                // afterwards.
                insetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
            callWindowMethod(window, "setStatusBarColor", new Class[]{Integer.TYPE}, new Object[]{Color.TRANSPARENT});
            // Passing false lets content draw behind the system bars.
            callWindowMethod(window, "setDecorFitsSystemWindows", new Class[]{Boolean.TYPE}, new Object[]{Boolean.FALSE});
            return;
        }
        // This flag set keeps the status bar visible and lays content out under it, and hides only
        // the navigation bar.
        callViewMethod(window.getDecorView(), "setSystemUiVisibility", new Class[]{Integer.TYPE}, new Object[]{View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY});
        callWindowMethod(window, "setStatusBarColor", new Class[]{Integer.TYPE}, new Object[]{Color.TRANSPARENT});
        // Any flag whose field is missing reads as 0, so setFlags(0, 0), clearFlags(0) and
        // addFlags(0) below leave the window unchanged.
        int layoutNoLimitsFlag = getWindowManagerFlag("FLAG_LAYOUT_NO_LIMITS");
        int translucentStatusFlag = getWindowManagerFlag("FLAG_TRANSLUCENT_STATUS");
        int drawsSystemBarBackgroundsFlag = getWindowManagerFlag("FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS");
        // Using the flag as both value and mask sets just that bit and leaves all other flags
        // alone.
        callWindowMethod(window, "setFlags", new Class[]{Integer.TYPE, Integer.TYPE}, new Object[]{layoutNoLimitsFlag, layoutNoLimitsFlag});
        // Translucent status is cleared and bar background drawing added so that the transparent
        // status bar color set above takes effect.
        callWindowMethod(window, "clearFlags", new Class[]{Integer.TYPE}, new Object[]{translucentStatusFlag});
        callWindowMethod(window, "addFlags", new Class[]{Integer.TYPE}, new Object[]{drawsSystemBarBackgroundsFlag});
    }
}
