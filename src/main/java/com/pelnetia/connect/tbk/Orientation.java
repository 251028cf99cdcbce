/*
 * Works out the screen orientation from the display's rotation and its pixel size. Rotation alone
 * is relative to the device's natural orientation. Comparing width with height tells whether that
 * natural orientation is portrait, and this picks one of two mappings from rotation to
 * ScreenOrientation.
 */
package com.pelnetia.connect.tbk;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

public class Orientation {
    public static enum ScreenOrientation {
        Portrait,
        LandscapeRight, PortraitUpsideDown, LandscapeLeft
    };

    public static ScreenOrientation getOrientation(Context context) {

        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        int rotation = windowManager.getDefaultDisplay().getRotation();

        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);

        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        ScreenOrientation orientation;

        // True when the screen shape fits a portrait-natural device, for example 1080x1920 at
        // ROTATION_0 or 1920x1080 at ROTATION_90. Equal width and height fail both tests and fall
        // to the second branch.
        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
                && height > width) ||
                ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
                        && width > height)) {
            // Portrait-natural device: ROTATION_0 is Portrait and each further quarter turn moves
            // one enum step.
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = ScreenOrientation.Portrait;
                    break;
                case Surface.ROTATION_90:
                    orientation = ScreenOrientation.LandscapeRight;
                    break;
                case Surface.ROTATION_180:
                    orientation = ScreenOrientation.PortraitUpsideDown;
                    break;
                case Surface.ROTATION_270:
                    orientation = ScreenOrientation.LandscapeLeft;
                    break;
                default:
                    throw new RuntimeException("Never happens.");
            }
        } else {
            // Landscape-natural device: every mapping shifts by one step, so 1920x1080 at
            // ROTATION_0 gives LandscapeRight and ROTATION_270 gives Portrait.
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = ScreenOrientation.LandscapeRight;
                    break;
                case Surface.ROTATION_90:
                    orientation = ScreenOrientation.PortraitUpsideDown;
                    break;
                case Surface.ROTATION_180:
                    orientation = ScreenOrientation.LandscapeLeft;
                    break;
                case Surface.ROTATION_270:
                    orientation = ScreenOrientation.Portrait;
                    break;
                default:
                    throw new RuntimeException("Never happens.");
            }
        }

        return orientation;
    }

}
