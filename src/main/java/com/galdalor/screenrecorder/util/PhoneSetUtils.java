package com.galdalor.screenrecorder.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.galdalor.screenrecorder.ctrl.SGLog;

/**
 * Opens the phone's own settings screens, falling back to the app's details page.
 */
public class PhoneSetUtils {

    public static void startToAutoStartSetting(Context context) {
        // Tried in order. Each names a component that exists only on some phones; elsewhere the
        // app's details page opens.
        startFirst(context,
                new Intent().setComponent(new ComponentName("com.huawei.systemmanager",
                        "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")),
                new Intent().setComponent(new ComponentName("com.miui.securitycenter",
                        "com.miui.permcenter.autostart.AutoStartManagementActivity")));
    }

    /**
     * Starts the first of the intents that the phone can answer, else the app's details page.
     */
    static void startFirst(Context context, Intent... intents) {
        for (Intent intent : intents) {
            // Checking first means a missing screen never throws ActivityNotFoundException. From
            // Android 11, another app's activity resolves only when the manifest makes it visible.
            if (context.getPackageManager().resolveActivity(intent, 0) != null) {
                SGLog.msg("start setting: " + intent);
                // NEW_TASK lets a non-activity context start it. addFlags changes the passed
                // intent.
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            }
        }
        // Started without a check.
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + context.getPackageName()));
        context.startActivity(details.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
