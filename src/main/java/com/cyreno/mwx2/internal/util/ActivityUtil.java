/*
 * Maps the display's current rotation to an ActivityInfo screen orientation constant. It first
 * works out whether the device is naturally portrait or naturally landscape, so the same rotation
 * gives the right constant on phones and on tablets.
 */
package com.cyreno.mwx2.internal.util;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

public final class ActivityUtil {

    private ActivityUtil() {}

    /**
     * @return the current screen orientation as one of ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, LANDSCAPE,
     * REVERSE_PORTRAIT or REVERSE_LANDSCAPE, worked out from the display rotation and the device's natural orientation
     */
    public static int getScreenOrientation(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int rotation = display.getRotation();

        boolean landscape;
        // The configuration's orientation is used when it is portrait or landscape. Any other
        // value falls back to comparing the display's pixel width with its height, so a square
        // display counts as portrait.
        int orientation = context.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE || orientation == Configuration.ORIENTATION_PORTRAIT) {
            landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
        } else {
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            landscape = metrics.widthPixels > metrics.heightPixels;
        }

        boolean rotated = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
        // A quarter turn swaps the natural shape, so the device is naturally portrait exactly when
        // it is both rotated and showing landscape. For example, a phone at ROTATION_90 in
        // landscape gives true, while a tablet at ROTATION_0 in landscape gives false.
        boolean naturalPortrait = rotated == landscape;

        // A rotation outside the four Surface constants is handled like ROTATION_0.
        switch (rotation) {
            case Surface.ROTATION_90:
                return naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            case Surface.ROTATION_180:
                return naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            case Surface.ROTATION_270:
                return naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            case Surface.ROTATION_0:
            default:
                return naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
    }
}
