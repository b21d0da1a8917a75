/*
 * Holds screen metrics in static fields filled by initMetrics, and scales layout sizes from a
 * 750-pixel-wide design to the real screen. Every getter and scaleDesignPx read these fields, so
 * initMetrics must run first, or the results are zero.
 */
package com.huawei.gd.smartapp.util;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;

import java.lang.ref.SoftReference;

/**
 * ScreenUtils
 */
public class ScreenUtils {
    private static int shortSide;
    private static int longSide;
    private static float density;
    private static int statusBarHeight;

    /**
     * Reads the screen sizes, density and status bar height of the activity's display.
     * @param activity - current activity.
     */
    public static void initMetrics(Activity activity) {
        SoftReference<Activity> activityReference = new  SoftReference<>(activity);
        Display display = activityReference.get().getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // Sides are taken by size, not orientation, so the values stay the same when the device
        // rotates. On a square screen both equal the width.
        shortSide = width > height ? height : width;
        longSide = width >= height ? width : height;
        density = metrics.density;

        final String statusBarHeightIdName = "status_bar_height";
        final String statusBarHeightTypeName = "dimen";
        final String systemNamespace = "android";
        // Looks up the platform's own "status_bar_height" dimension from the android namespace. A
        // result of 0 means it is absent.
        int resourceId = activityReference.get().getResources()
            .getIdentifier(statusBarHeightIdName, statusBarHeightTypeName, systemNamespace);
        if (resourceId > 0) {
            statusBarHeight = activityReference.get().getResources()
                .getDimensionPixelSize(resourceId);
        } else {
            int heightDp = DeviceUtils.hasSmallStatusBar() ? 24 : 25;
            // Fallback from dp to pixels, rounded up. For example, 24 dp at density 2.75 gives
            // ceil(66.0) = 66.
            statusBarHeight = (int) Math.ceil(heightDp * density);
        }
    }

    /**
     * scale, transform design size to actual px size
     * @param designPx - design size in the code .
     */
    public static int scaleDesignPx(int designPx) {
        //original screen width size
        final int designWidth = 750;
        // Integer arithmetic truncates. For example, 100 design px on a 1080 short side gives
        // 108000/750 = 144.
        int actualPx = designPx * shortSide / designWidth;
        // Keeps 1-pixel design lines from disappearing. On a 600 short side, 1*600/750 truncates
        // to 0, so 1 is returned instead.
        if (designPx == 1 && actualPx == 0) {
            return 1;
        }
        return actualPx;
    }

    public static int getShortSide() {
        return shortSide;
    }

    public static int getLongSide() {
        return longSide;
    }

    public static int getStatusBarHeight() {
        return statusBarHeight;
    }
}
