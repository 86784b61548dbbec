/*
 * Opens the system settings screen for USB tethering, picking an explicit activity by
 * manufacturer, hardware or MIUI. Every launch uses startActivityForResult, so the caller's
 * Activity receives requestCode when the user returns.
 */
package com.galdalor.screenrecorder.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.galdalor.screenrecorder.ctrl.SGLog;

public class OpenUSBNetworkUtils {

    public static void openUSBNetworkSharing(Activity activity, int requestCode) {
        try
        {
            Intent intent = new Intent();

            if(Build.MANUFACTURER.equalsIgnoreCase("OPPO"))
            {
                Intent intent1 = new Intent("android.settings.OPPO_TETHER_SETTINGS");
                // The vendor action is launched only if some activity resolves it. Otherwise the
                // stock TetherSettings screen is used.
                if (intent1.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivityForResult(intent1, requestCode);
                } else {
                    intent1 = new Intent();
                    intent1.setClassName("com.android.settings", "com.android.settings.TetherSettings");
                    activity.startActivityForResult(intent1, requestCode);
                }
            } else if( Build.MANUFACTURER.equalsIgnoreCase("LENOVO") && Build.HARDWARE.equalsIgnoreCase("mt6589")) {
                intent.setClassName("com.android.settings", "com.android.settings.Settings$UsbSettingsActivity");
                activity.startActivityForResult(intent, requestCode);
            } else if (Build.MANUFACTURER.equalsIgnoreCase("YuLong")) {
                intent.setClassName("com.android.settings", "com.android.settings.deviceinfo.UsbSettings");
                activity.startActivityForResult(intent, requestCode);
            } else if (OSHelper.isMiui()) {
                // MIUI: open the airplane mode settings page
                Intent airplaneModeIntent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
                activity.startActivityForResult(airplaneModeIntent, requestCode);
            } else {
                intent.setClassName("com.android.settings", "com.android.settings.TetherSettings");
                activity.startActivityForResult(intent, requestCode);
            }

        }
        catch (ActivityNotFoundException e)
        {
            SGLog.msg("OpenUSBNetworkDialog:  "+e);
            e.printStackTrace();
            try
            {
                Intent intent = new Intent();
                intent.setClassName("com.android.settings", "com.android.settings.Settings$TetherNetworkSettingsActivity");
                activity.startActivityForResult(intent, requestCode);
            }
            catch (ActivityNotFoundException e2)
            {
                // Last resort: open 'Airplane mode' settings
                Intent intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
                activity.startActivityForResult(intent, requestCode);
            }
        }
    }

}
