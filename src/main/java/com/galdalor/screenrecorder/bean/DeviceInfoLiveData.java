/*
 * Holds identity, version, battery and mode details of the connected glasses as one observable
 * singleton. Each setter writes its field and posts message 0 to a main-looper handler. That
 * handler's handleMessage calls setValue with the singleton, so updates from any thread reach
 * observers on the main thread. Unlike DeviceBlueLiveData it sends no broadcast, and
 * clearDeviceInfo resets fields without notifying.
 */
package com.galdalor.screenrecorder.bean;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.lifecycle.MutableLiveData;

public class DeviceInfoLiveData extends MutableLiveData<DeviceInfoLiveData> {

    /**
     * 眼镜设备的Vid,Pid
     */
    public static int glasses1Vid = 14;
    public static int glasses1Pid = 1046;

    /**
     * glasses2 shares the Vid value of glasses1 and differs only in Pid; all four are public and
     * non-final, so any code can reassign them.
     */
    public static int glasses2Vid = 14;
    public static int glasses2Pid = 1047;

    /**
     * Zero means no value yet or cleared; the version strings instead start null and become empty
     * after clearDeviceInfo.
     */
    private int deviceVid = 0;
    private int devicePid = 0;

    private String deviceVersion;
    private String acbDeviceVersion;

    private int arDevVid = 0;
    private int arDevPid = 0;
    private String arDeviceVersion;

    private int glassesBoardID;

    private boolean isGlassesDfuMode;

    private int batteryLevel;
    private boolean isOnCharge;


    private DeviceInfoLiveData() {
    }

    private static class Holder {
        public static final DeviceInfoLiveData INSTANCE = new DeviceInfoLiveData();
    }

    public static DeviceInfoLiveData getInstance() {
        return Holder.INSTANCE;
    }

    public int getDeviceVid() {
        return deviceVid;
    }

    public void setDeviceVid(int deviceVid) {
        this.deviceVid = deviceVid;
        setDataValue(this);
    }

    public int getDevicePid() {
        return devicePid;
    }

    public void setDevicePid(int devicePid) {
        this.devicePid = devicePid;
        setDataValue(this);
    }

    public String getDeviceVersion() {
        return deviceVersion;
    }

    public void setDeviceVersion(String deviceVersion) {
        this.deviceVersion = deviceVersion;
        setDataValue(this);
    }

    public String getAcbDeviceVersion() {
        return acbDeviceVersion;
    }

    public void setAcbDeviceVersion(String acbDeviceVersion) {
        this.acbDeviceVersion = acbDeviceVersion;
        setDataValue(this);
    }

    public String getArDeviceVersion() {
        return arDeviceVersion;
    }

    public void setArDeviceVersion(String arDeviceVersion) {
        this.arDeviceVersion = arDeviceVersion;
        setDataValue(this);
    }

    public int getGlassesBoardID() {
        return glassesBoardID;
    }

    public void setGlassesBoardID(int glassesBoardID) {
        this.glassesBoardID = glassesBoardID;
        setDataValue(this);
    }

    public int getArDevVid() {
        return arDevVid;
    }

    public void setArDevVid(int arDevVid) {
        this.arDevVid = arDevVid;
        setDataValue(this);
    }

    public int getArDevPid() {
        return arDevPid;
    }

    public void setArDevPid(int arDevPid) {
        this.arDevPid = arDevPid;
        setDataValue(this);
    }


    /**
     * Always this, since setDataValue is only called with this.
     */
    private DeviceInfoLiveData deviceInfoLiveData = this;

    /**
     * Setting several fields in a row posts one message each, so observers may see intermediate
     * states, for example a new Vid paired with the old Pid.
     */
    private void setDataValue(DeviceInfoLiveData deviceInfoLiveData) {
        this.deviceInfoLiveData = deviceInfoLiveData;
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

            // Runs on the main thread; LiveData notifies active observers even though the same
            // object is set again.
            setValue(deviceInfoLiveData);
        }
    };

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
        setDataValue(this);
    }

    public boolean isGlassesDfuMode() {
        return isGlassesDfuMode;
    }

    public void setGlassesDfuMode(boolean glassesDfuMode) {
        isGlassesDfuMode = glassesDfuMode;
        setDataValue(this);
    }

    public boolean isOnCharge() {
        return isOnCharge;
    }

    public void setOnCharge(boolean onCharge) {
        isOnCharge = onCharge;
        setDataValue(this);
    }

    /**
     * isOnCharge, unlike batteryLevel, is left unchanged, and no update is posted, so observers
     * keep the old state until a later setter runs.
     */
    public void clearDeviceInfo() {
        deviceVid = 0;
        devicePid = 0;

        arDevVid = 0;
        arDevPid = 0;

        glassesBoardID = 0;

        deviceVersion = "";
        acbDeviceVersion = "";
        arDeviceVersion = "";

        isGlassesDfuMode = false;
        batteryLevel = 0;
    }
}
