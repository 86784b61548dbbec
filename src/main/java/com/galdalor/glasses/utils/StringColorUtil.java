package com.galdalor.glasses.utils;

import android.app.Activity;

/**
 * Text colouring helper of a screen; its screens only construct it.
 */
public class StringColorUtil {
    private final Activity activity;

    public StringColorUtil(Activity activity) {
        this.activity = activity;
    }
}
