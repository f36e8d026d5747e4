/*
 * Maps ASCore's three orientation constants to Android's sensor-based requested orientations on
 * the given activity.
 */
package com.bririmex.core.legacyorientation;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import com.bririmex.core.ASCore;

/**
 * Loaded by name in ASCore.resetOrientation. The sensor variants are used, so a device may still
 * turn the picture upside down within the orientation the game asks for.
 */
public final class LegacyOrientationHelper {
    private LegacyOrientationHelper() {
    }

    public static void resetOrientation(Activity activity, int orientation) {
        switch (orientation) {
            case ASCore.PORTRAIT:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                break;
            case ASCore.LANDSCAPE:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
            case ASCore.PORTRAIT_AND_LANDSCAPE:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                // Any other value matches no case and leaves the requested orientation unchanged.
                break;
        }
    }
}
