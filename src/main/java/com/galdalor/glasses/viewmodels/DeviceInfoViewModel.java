/*
 * Gives UI code the process-wide device info singleton; every instance returns the same object.
 */
package com.galdalor.glasses.viewmodels;

import androidx.lifecycle.ViewModel;

import com.galdalor.screenrecorder.bean.DeviceInfoLiveData;

public class DeviceInfoViewModel extends ViewModel {

    public DeviceInfoLiveData getDeviceInfoLiveData() {
        return DeviceInfoLiveData.getInstance();
    }

}
