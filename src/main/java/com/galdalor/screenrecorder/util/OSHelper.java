/*
 * Detects MIUI from a system property.
 */
package com.galdalor.screenrecorder.util;

import android.text.TextUtils;

/**
 * Which vendor system the phone runs.
 */
public class OSHelper {

    public static boolean isMiui() {
        try {
            // SystemProperties is hidden from apps, so it is reached by reflection; any failure
            // there, or an empty or missing property, gives false.
            Class<?> properties = Class.forName("android.os.SystemProperties");
            String version = (String) properties.getMethod("get", String.class).invoke(null, "ro.miui.ui.version.name");
            return !TextUtils.isEmpty(version);
        } catch (Exception e) {
            return false;
        }
    }
}
