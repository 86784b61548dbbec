/*
 * Tells which vendor made the phone and helps the user keep the app from being stopped by power
 * saving. It can check the battery-optimisation exemption, ask the system for it, or open the
 * battery settings through PhoneSetUtils.
 */
package com.galdalor.screenrecorder.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.galdalor.screenrecorder.ctrl.SGLog;

/**
 * Keeps the app running in the background: the phone's brand, and its battery-optimisation
 * exemption and settings.
 */
public class FcfrtAppBhUtils {

    /**
     * Matches case-insensitively against both Build.BRAND and Build.MANUFACTURER, so a phone whose
     * brand is "Redmi" passes isXiaomi.
     */
    private static boolean brandIs(String... brands) {
        for (String brand : brands) {
            if (brand.equalsIgnoreCase(Build.BRAND) || brand.equalsIgnoreCase(Build.MANUFACTURER)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isXiaomi() {
        return brandIs("xiaomi", "redmi");
    }

    public static boolean isHuawei() {
        return brandIs("huawei", "honor");
    }

    public static boolean isVIVO() {
        return brandIs("vivo");
    }

    public static boolean isOPPO() {
        return brandIs("oppo");
    }

    public static boolean isIgnoringBatteryOptimizations(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Also false when the power service is unavailable.
        return powerManager != null && powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    public static void requestIgnoreBatteryOptimizations(Context context) {
        // Shows the system's exemption prompt for this package; on a phone without that screen the
        // ActivityNotFoundException is only logged.
        try {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            SGLog.exception(e);
        }
    }

    /**
     * Opens the phone's battery settings, where the user finds appName.
     */
    public static void startToPowerSetting(Context context, String appName) {
        // appName is only logged; the intent carries nothing about it.
        SGLog.msg("startToPowerSetting for " + appName);
        // When no activity answers the power-usage intent, startFirst opens the app's details page
        // instead.
        PhoneSetUtils.startFirst(context, new Intent(Intent.ACTION_POWER_USAGE_SUMMARY));
    }
}
