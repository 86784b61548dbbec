/*
 * Holds the phone and audio Bluetooth state as one process-wide observable object. Each setter
 * stores its field and posts message 0 to a main-looper handler. That handler calls setValue with
 * the singleton and then broadcasts DEVICEBLUESTATEACTION, so LiveData observers and broadcast
 * receivers both learn of the change. Setters may run on any thread, but publishing always happens
 * on the main thread. clearDeviceBlueInfo resets fields silently, and sendMsg publishes the
 * current state without changing anything.
 */
package com.galdalor.screenrecorder.bean;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.lifecycle.MutableLiveData;

import com.galdalor.screenrecorder.ctrl.MirrorPreferenceHelper;

/**
 * The LiveData's value type is the class itself, so observers read fields through the getters of
 * the instance they receive.
 */
public class DeviceBlueLiveData extends MutableLiveData<DeviceBlueLiveData> {
    public static final String DEVICEBLUESTATEACTION = "com.galdalor.skyworth.bluetoothstate";
    //是否连接蓝牙音箱 -可用
    private boolean isConnectAudioBluetooth = false;
    //是否连接蓝牙音箱超时--可用
    private boolean isConnectAudioBTTimeout = false;
    //音箱名--可用
    private String audioBluetoothID = "";
    //音箱Mac地址 -可用
    private String audioBluetoothMac = "";
    //是否有音箱--可用
    private boolean isHaveAudioBluetooth = false;
    //是否手机开启GPS--可用
    private boolean isPhoneOpenGps = false;
    //音频蓝牙远端蓝牙 -可用
    private String audioRemoteName;
    //音频蓝牙远端蓝牙 -可用
    private String audioRemoteMac;

    //手机蓝牙MAC --可用
    private String phoneBluetoothMac;
    //手机蓝牙名称-- -可用
    private String phoneBluetoothName;

    private boolean isAudioBLEConn;

    private DeviceBlueLiveData() {
    }

    /**
     * Holder idiom: the instance is built on the first getInstance call, and JVM class
     * initialization makes that creation happen once.
     */
    private static class Holder {
        public static final DeviceBlueLiveData INSTANCE = new DeviceBlueLiveData();
    }

    public static DeviceBlueLiveData getInstance() {
        return Holder.INSTANCE;
    }

    public boolean isConnectAudioBTTimeout() {
        return isConnectAudioBTTimeout;
    }

    /**
     * Every setter posts its own message, so setting three fields in a row yields three setValue
     * calls and three broadcasts. Each one sees the fields as they stand when its message runs.
     */
    public void setConnectAudioBTTimeout(boolean connectAudioBTTimeout) {
        isConnectAudioBTTimeout = connectAudioBTTimeout;
        setDataValue(this);
    }

    public boolean isPhoneOpenGps() {
        return isPhoneOpenGps;
    }

    public void setPhoneOpenGps(boolean phoneOpenGps) {
        isPhoneOpenGps = phoneOpenGps;
        setDataValue(this);
    }

    public boolean isConnectAudioBluetooth() {
        return isConnectAudioBluetooth;
    }

    public void setConnectAudioBluetooth(boolean connectAudioBluetooth) {
        isConnectAudioBluetooth = connectAudioBluetooth;
        setDataValue(this);
    }

    public String getAudioBluetoothID() {
        return audioBluetoothID;
    }

    public void setAudioBluetoothID(String audioBluetoothID) {
        this.audioBluetoothID = audioBluetoothID;
        setDataValue(this);
    }

    public String getAudioBluetoothMac() {
        return audioBluetoothMac;
    }

    public void setAudioBluetoothMac(String audioBluetoothMac) {
        this.audioBluetoothMac = audioBluetoothMac;
        setDataValue(this);
    }

    public boolean isHaveAudioBluetooth() {
        return isHaveAudioBluetooth;
    }

    public void setHaveAudioBluetooth(boolean haveAudioBluetooth) {
        isHaveAudioBluetooth = haveAudioBluetooth;
        setDataValue(this);
    }

    public String getAudioRemoteName() {
        return audioRemoteName;
    }

    public void setAudioRemoteName(String audioRemoteName) {
        this.audioRemoteName = audioRemoteName;
        setDataValue(this);
    }

    public String getAudioRemoteMac() {
        return audioRemoteMac;
    }

    public void setAudioRemoteMac(String audioRemoteMac) {
        this.audioRemoteMac = audioRemoteMac;
        setDataValue(this);
    }

    public String getPhoneBluetoothMac() {
        return phoneBluetoothMac;
    }

    public void setPhoneBluetoothMac(String phoneBluetoothMac) {
        this.phoneBluetoothMac = phoneBluetoothMac;
        setDataValue(this);
    }

    public String getPhoneBluetoothName() {
        return phoneBluetoothName;
    }

    public void setPhoneBluetoothName(String phoneBluetoothName) {
        this.phoneBluetoothName = phoneBluetoothName;
        setDataValue(this);
    }

    public boolean isAudioBLEConn() {
        return isAudioBLEConn;
    }

    public void setAudioBLEConn(boolean audioBLEConn) {
        isAudioBLEConn = audioBLEConn;
        setDataValue(this);
    }

    /**
     * Every caller in this class passes this, so observers always receive the singleton itself
     * rather than a copy.
     */
    private DeviceBlueLiveData deviceBlueLiveData = this;

    /**
     * Only queues the update: the field change is visible at once, but observers hear of it later
     * on the main thread.
     */
    private void setDataValue(DeviceBlueLiveData deviceBlueLiveData) {
        this.deviceBlueLiveData = deviceBlueLiveData;
        handler.sendEmptyMessage(0);
    }

    /**
     * Publishes without changing a field, as needed after clearDeviceBlueInfo, which does not
     * notify.
     */
    public void sendMsg() {
        handler.sendEmptyMessage(0);
    }

    /**
     * Bound to the main looper, where setValue has to run, whichever thread first builds the
     * singleton.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // LiveData dispatches even though the same object is set again, so observers run on
            // every message.
            setValue(deviceBlueLiveData);
            MirrorPreferenceHelper.getContext().sendBroadcast(new Intent(DEVICEBLUESTATEACTION));
        }
    };

    /**
     * Strings become empty rather than null as at construction, so getAudioRemoteName returns null
     * before any set but an empty string after a clear. No message is posted here.
     */
    public void clearDeviceBlueInfo() {
        isConnectAudioBluetooth = false;
        isConnectAudioBTTimeout = false;
        audioBluetoothID = "";
        audioBluetoothMac = "";
        isHaveAudioBluetooth = false;
        /**
         * 音频蓝牙远端名称
         */
        audioRemoteName = "";

        /**
         * 音频蓝牙远端MAC
         */
        audioRemoteMac = "";

        /**
         * 手机蓝牙MAC
         */
        phoneBluetoothMac = "";

        /**
         * 手机蓝牙名称
         */
        phoneBluetoothName = "";

        isPhoneOpenGps = false;

         isAudioBLEConn=false;
    }
}
