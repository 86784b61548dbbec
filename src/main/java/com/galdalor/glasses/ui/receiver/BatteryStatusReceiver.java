/*
 * Writes a log line for each battery-changed broadcast it receives.
 */
package com.galdalor.glasses.ui.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.galdalor.screenrecorder.ctrl.SGLog;

/**
 * Logs the phone's battery level and plug state.
 */
public class BatteryStatusReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored.
        if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            // Missing extras give level -1, scale 100 and plugged 0, the last meaning on battery;
            // a reading might log "57/100, plugged: 0".
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            SGLog.msg("phone battery level: " + level + "/" + scale + ", plugged: " + plugged);
        }
    }
}
