/*
 * Passes the sensor's orientation in degrees to one registered callback; readings arrive only
 * after enable() is called on it.
 */
package com.galdalor.screenrecorder.service;

import android.content.Context;
import android.view.OrientationEventListener;

/**
 * Reports the angle of the phone from its orientation sensor.
 */
public class ScreenOrientationListener extends OrientationEventListener {
    private OnOrientationChangedListener onOrientationChangedListener;

    public ScreenOrientationListener(Context context) {
        super(context);
    }

    public void setOnOrientationChangedListener(OnOrientationChangedListener listener) {
        onOrientationChangedListener = listener;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        // ORIENTATION_UNKNOWN comes when the phone lies flat and is dropped; other values run from
        // 0 to 359, and nothing is sent while no callback is set.
        if (orientation != ORIENTATION_UNKNOWN && onOrientationChangedListener != null) {
            onOrientationChangedListener.onOrientationChanged(orientation);
        }
    }

    public interface OnOrientationChangedListener {
        void onOrientationChanged(int curAngle);
    }
}
