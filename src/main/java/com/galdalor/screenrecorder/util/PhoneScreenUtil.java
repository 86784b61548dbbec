/*
 * Reads the full display size and rotation through the WindowManager of the context that
 * MirrorPreferenceHelper holds. Without that context, the size comes from the system resources and
 * the angle from the cached curAngle.
 */
package com.galdalor.screenrecorder.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

import com.galdalor.screenrecorder.ctrl.MirrorPreferenceHelper;
import com.galdalor.screenrecorder.ctrl.SGLog;

/**
 * The phone screen's real size and rotation.
 */
public class PhoneScreenUtil {
    /** The last angle the orientation sensor or a configuration change gave. */
    public static volatile int curAngle = 0;
    /**
     * Volatile, like curAngle, so a value written on one thread is seen on the others.
     */
    public static volatile String curOrientation = "PORTRAIT";

    /**
     * Only logs the size; nothing is stored.
     */
    public static void setScreenSize(Activity activity) {
        DisplayMetrics metrics = getRealMetrics(activity);
        SGLog.msg("setScreenSize width=" + metrics.widthPixels + ",height=" + metrics.heightPixels);
    }

    /**
     * getRealMetrics measures the whole display, including the areas the system bars cover.
     */
    public static int getScreenWidth() {
        return getRealMetrics(MirrorPreferenceHelper.getContext()).widthPixels;
    }

    public static int getScreenHeight() {
        return getRealMetrics(MirrorPreferenceHelper.getContext()).heightPixels;
    }

    /**
     * The rotation of the phone's display in degrees: 0, 90, 180 or 270.
     */
    public static int getScreenAngle() {
        Context context = MirrorPreferenceHelper.getContext();
        // Prefers the live display rotation; curAngle is used only when no context is set.
        return context == null ? curAngle : getCurScreenAngle(context);
    }

    public static int getCurScreenAngle(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Maps the Surface constants to degrees, e.g. ROTATION_90 gives 90; ROTATION_0 and any
        // other value give 0.
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    private static DisplayMetrics getRealMetrics(Context context) {
        // The metrics from Resources.getSystem need no context, so a size can be read before a
        // context is set.
        if (context == null) {
            return Resources.getSystem().getDisplayMetrics();
        }
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }
}
