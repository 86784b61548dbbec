/*
 * Stand-in for the glasses' USB accessory end. Robolectric's UsbManager opens an accessory as a
 * plain temporary file, which carries nothing from the glasses and ends at once, so the app's
 * reader would spin on its end; this stand-in refuses the open instead (as a phone does for an
 * accessory that went away), and the app goes on looking for the accessory.
 */
package com.galdalor.stubs;

import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class UsbAccessoryStandIn extends ShadowUsbManager {
    /** How often the app asked to open an accessory. */
    public static volatile int openRequests;

    @Implementation
    @Override
    protected ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
        openRequests++;
        return null;
    }
}
