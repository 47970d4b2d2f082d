/*
 * Reads the default display's size, density and rotation once, in the constructor, and exposes
 * them through getters. Nothing is refreshed afterwards, so a rotation or resize after
 * construction needs a new instance. The getters come from two sources: the pixel width, height
 * and density come from one DisplayMetrics object, and the real width and height come from a
 * separate Point.
 */
package com.belvonex.screenrecorder.overlay;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

public class DisplayInfo {
    private final Point realSize;
    private final WindowManager windowManager;
    private final DisplayMetrics metrics;
    private final int rotation;

    public DisplayInfo(Context context) {
        windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        realSize = new Point();
        // This fills the same metrics object a second time and overwrites the getRealMetrics
        // values, so widthPixels, heightPixels and densityDpi hold what getMetrics reports.
        windowManager.getDefaultDisplay().getMetrics(metrics);
        windowManager.getDefaultDisplay().getRealSize(realSize);
        // Maps the Surface rotation constant to degrees, for example ROTATION_90 becomes 90; any
        // unrecognised value is treated as 0.
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
                rotation = 0;
                break;
            case Surface.ROTATION_90:
                rotation = 90;
                break;
            case Surface.ROTATION_180:
                rotation = 180;
                break;
            case Surface.ROTATION_270:
                rotation = 270;
                break;
            default:
                rotation = 0;
                break;
        }
    }

    public int getWidthPixels() {
        return metrics.widthPixels;
    }

    public int getHeightPixels() {
        return metrics.heightPixels;
    }

    public int getDensityDpi() {
        return metrics.densityDpi;
    }

    public int getRotation() {
        return rotation;
    }

    public int getRealWidth() {
        return realSize.x;
    }

    public int getRealHeight() {
        return realSize.y;
    }
}
