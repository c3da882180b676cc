/*
 * Translates the orientation the context's resources currently report into the ActivityInfo
 * constant an activity can be locked to. Any configuration other than landscape, including an
 * undefined one, yields portrait.
 */
package com.normevio.oneface;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

public class DisplayUtils {
    /**
     * The ActivityInfo orientation constant of the context's current configuration: landscape
     * gives SCREEN_ORIENTATION_LANDSCAPE (0), anything else SCREEN_ORIENTATION_PORTRAIT (1).
     */
    public static int getScreenOrientation(Context context) {
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }
}
