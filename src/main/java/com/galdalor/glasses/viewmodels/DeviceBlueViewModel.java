/*
 * Gives UI code the process-wide Bluetooth state singleton; every instance returns the same
 * object.
 */
package com.galdalor.glasses.viewmodels;

import androidx.lifecycle.ViewModel;

import com.galdalor.screenrecorder.bean.DeviceBlueLiveData;

public class DeviceBlueViewModel extends ViewModel {

    public DeviceBlueLiveData getDeviceBlueLiveData() {
        return DeviceBlueLiveData.getInstance();
    }
}
