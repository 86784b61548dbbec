/*
 * Gives UI code the shared mirroring state singleton; every instance returns that same object.
 */
package com.galdalor.glasses.viewmodels;

import androidx.lifecycle.ViewModel;

import com.galdalor.screenrecorder.bean.MirrorStateLiveData;

public class UsbStatusViewModel extends ViewModel {


    public MirrorStateLiveData getMirrorStateLiveData() {
        return MirrorStateLiveData.getInstance();
    }

}
