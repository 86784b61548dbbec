/*
 * Listens for the USB state broadcast and logs the connection flag with the mtp, ptp and adb
 * function extras. On a disconnect it pushes DEVICE_DISCONNCET into the shared
 * MirrorStateLiveData, unless that state is already current or no state has been set.
 */
package com.galdalor.glasses.ui.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.galdalor.screenrecorder.bean.MirrorStateLiveData;
import com.galdalor.screenrecorder.ctrl.SGLog;

public class USBDiskReceiver extends BroadcastReceiver {
    private static final String ACTION = "android.hardware.usb.action.USB_STATE";

    /**
     * Same keys as the literal extras read in onReceive.
     */
    public static final String USB_FUNCTION_MTP = "mtp";
    public static final String USB_FUNCTION_PTP = "ptp";
    public static final String USB_FUNCTION_ADB = "adb";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(ACTION)) {
            Bundle extras = intent.getExtras();
            // Bundle.getBoolean yields false when the key is absent, so a broadcast without it is
            // handled as a disconnect.
            boolean connected = extras.getBoolean("connected");
            boolean func_mtp = intent.getBooleanExtra("mtp", false);
            boolean func_ptp = intent.getBooleanExtra("ptp", false);
            boolean func_adb = intent.getBooleanExtra("adb", false);
            SGLog.err("USB connected: " + connected + ",function_mtp: " + func_mtp + ",function_ptp:" + func_ptp + ",function_adb: " + func_adb);
            if(!connected){
                // A null value means no mirror state exists yet, so a disconnect then is ignored.
                if(MirrorStateLiveData.getInstance().getValue()!=null
                        &&MirrorStateLiveData.getInstance().getValue()!=MirrorStateLiveData.DEVICE_DISCONNCET) {//获取断开连接的状态，当不在停止流程中，调用antd进行停止流程
                    MirrorStateLiveData.getInstance().sendState(MirrorStateLiveData.DEVICE_DISCONNCET);
                }
            }
        }
    }
}
