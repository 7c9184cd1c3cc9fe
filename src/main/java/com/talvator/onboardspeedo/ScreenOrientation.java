package com.talvator.onboardspeedo;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Locks the screen orientation or restores a remembered lock.
 */
public class ScreenOrientation {
    /****************************************************************************************
     * FUNCTION:
     *    detectOrientation(Activity parentActivity);
     * DESCRIPTION:
     *    given current device rotation and display size, return the matching screen orientation
     *    and save it
     ****************************************************************************************/
    private static int detectOrientation(Activity parentActivity) {
        // Combines the rotation with the current display shape to work out the natural
        // orientation. When the display is tall at 90 or 270 degrees, the device is naturally
        // landscape.
        WindowManager windowManager = (WindowManager) parentActivity.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int rotation = display.getRotation();
        // Get the display size
        Point displaySize = new Point();
        display.getSize(displaySize);
        // This default covers a wide display at rotation 0, and a wide display at rotation 90 on a
        // naturally portrait device.
        int orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        if (rotation != Surface.ROTATION_0 && rotation != Surface.ROTATION_180) {
            // device is rotated by 90 or 270 degrees
            if (displaySize.x <= displaySize.y) {
                // On a naturally landscape device, 90 degrees gives reverse portrait and 270 gives
                // portrait.
                if (rotation == Surface.ROTATION_90)
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                else
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            } else if (rotation != Surface.ROTATION_90) {
                // On a naturally portrait device, 270 degrees gives reverse landscape.
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            }
        } else if (displaySize.x <= displaySize.y) {
            // At 0 or 180 degrees, a tall display means a natural portrait, with 180 being the
            // reversed form.
            if (rotation == Surface.ROTATION_0)
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            else
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        } else if (rotation != Surface.ROTATION_0) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        }
        // Save the current orientation so it can be restored later
        PreferenceUtils.putInt(parentActivity, "pref_screen_portrait", orientation);
        return orientation;
    }

    /****************************************************************************************
     * FUNCTION:
     *    setOrientationLock(Activity parentActivity, boolean allowRotation);
     * DESCRIPTION:
     *    freezes rotation in the current orientation (remembering it) or unfreezes it
     ****************************************************************************************/
    public static void setOrientationLock(Activity parentActivity, boolean allowRotation){
        // Unlocking sets UNSPECIFIED and leaves the saved orientation in place.
        parentActivity.setRequestedOrientation(!allowRotation ? detectOrientation(parentActivity) : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /****************************************************************************************
     * FUNCTION:
     *    setSavedOrientation(Activity parentActivity, boolean allowRotation);
     * DESCRIPTION:
     *    freezes screen orientation into the saved one, or unfreezes it
     ****************************************************************************************/
    public static void setSavedOrientation(Activity parentActivity, boolean allowRotation){
        // If no orientation was ever saved, getInt returns 1. That is
        // SCREEN_ORIENTATION_PORTRAIT.
        parentActivity.setRequestedOrientation(!allowRotation ? PreferenceUtils.getInt(parentActivity, "pref_screen_portrait") : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
}
