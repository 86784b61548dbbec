package com.galdalor.glasses.utils;

import android.app.Activity;

/**
 * Text colouring helper of a screen; its screens only construct it.
 */
public class StringColorUtil {

    /**
     * Keeps no reference to the activity.
     */
    public StringColorUtil(Activity activity) {
    }
}
