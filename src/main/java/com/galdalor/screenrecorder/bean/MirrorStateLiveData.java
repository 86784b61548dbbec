/*
 * Publishes the current mirroring connection state as an observable Integer singleton. sendState
 * may be called from any thread. It posts the state as a message's what field to a main-looper
 * handler, which sets the value and broadcasts MIRRORSTATEACTION.
 */
package com.galdalor.screenrecorder.bean;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.lifecycle.MutableLiveData;

import com.galdalor.screenrecorder.ctrl.MirrorPreferenceHelper;

public class MirrorStateLiveData extends MutableLiveData<Integer> {
    public static final String MIRRORSTATEACTION = "com.galdalor.skyworth.mirrorstate";

    public static final int DEVICE_DISCONNCET = 1;  //未连接状态
    public static final int DEVICE_CONNECTING = 2; //连接中状态
    public static final int REQUEST_PROJECTION = 3; // 请求申请投屏状态
    public static final int DEVICE_ACB_AND_AR_CONNECT = 4; //ACB和AR连接状态

    public static final int DEVICE_WIFI_CONNECT_MIRROR = 5; //Wifi投屏状态
    public static final int DEVICE_AR_DISCONNECT = 6; //AR断开状态

    public static final int DEVICE_LOADING_TIMEOUT = 7; //连接超时


    private MirrorStateLiveData() {
    }

    private static class Holder {
        public static final MirrorStateLiveData INSTANCE = new MirrorStateLiveData();
    }

    public static MirrorStateLiveData getInstance() {
        return Holder.INSTANCE;
    }


    /**
     * Any int passes through unchecked; the constants above cover 1 to 7. Calls are delivered in
     * order, so sending 2 then 4 leaves 4 as the value.
     */
    public void sendState(int type) {
        handler.sendEmptyMessage(type);
    }

    /**
     * Bound to the main looper, where setValue has to run, whichever thread first builds the
     * singleton.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int type = msg.what;

            // Inactive observers receive only the latest of several quick states.
            setValue(type);
            MirrorPreferenceHelper.getContext().sendBroadcast(new Intent(MIRRORSTATEACTION));
        }
    };
}
