package com.galdalor.screenrecorder.ctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;

import androidx.lifecycle.Observer;

import com.galdalor.glasses.AppRunner;
import com.galdalor.glasses.ui.main.MainActivity;
import com.galdalor.screenrecorder.bean.MirrorStateLiveData;
import com.galdalor.stubs.GlassesStandIn;
import com.galdalor.stubs.UsbAccessoryStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.time.Duration;

/** The glasses over USB: accessory, host mode, and the cable pulled. */
@RunWith(RobolectricTestRunner.class)
public class UsbLinkTest {

    @After
    public void tearDown() {
        AppRunner.reset();
    }

    private static void unplug(boolean connected) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", connected));
        AppRunner.idle(Duration.ZERO);
    }

    @Test
    public void unplugWhileLinkedMovesTheStateToDisconnected() throws Exception {
        GlassesStandIn glasses = new GlassesStandIn();
        try {
            AppRunner.grantPermissions();
            AppRunner.launch();
            MainActivity home = AppRunner.find(MainActivity.class);
            glasses.connect(GlassesStandIn.LINK_PORT);
            AppRunner.answerConsent(home, Activity.RESULT_OK);
            AppRunner.waitFor("the connected state", () -> Integer.valueOf(4).equals(MirrorStateLiveData.getInstance().getValue()));
            List<Integer> states = new ArrayList<>();
            Observer<Integer> observer = states::add;
            MirrorStateLiveData.getInstance().observeForever(observer);
            unplug(true);
            assertFalse(states.contains(1));
            unplug(false);
            // the network link stays, so the live state brings 4 back afterwards
            assertTrue(states.contains(1));
            MirrorStateLiveData.getInstance().removeObserver(observer);
        } finally {
            glasses.close();
        }
    }

    @Test
    public void unplugWithNoLinkChangesNothing() {
        AppRunner.launch();
        unplug(false);
        assertNull(MirrorStateLiveData.getInstance().getValue());
    }

    @Test
    public void usbStartMarksTheAccessoryLaunchButTheLauncherDoesNot() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        launcher.setSourceBounds(new Rect(0, 0, 96, 96));
        MirrorPreferenceHelper.isUSBAOAConnect = false;
        AppRunner.start(launcher);
        assertFalse(MirrorPreferenceHelper.isUSBAOAConnect);

        Intent attached = new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED).setPackage(context.getPackageName());
        Intent resolved = new Intent(attached).setComponent(context.getPackageManager()
                .queryIntentActivities(attached, 0).get(0).activityInfo.getComponentName());
        AppRunner.start(resolved);
        assertTrue(MirrorPreferenceHelper.isUSBAOAConnect);
    }

    @Test
    public void attachedAccessoryLoadsThenTimesOutWhenItCannotBeOpened() throws Exception {
        AppRunner.launch();
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        UsbAccessory accessory = new UsbAccessory("Galdalor", "AR Glasses", "glasses", "1.0", "", "0001");
        UsbAccessoryStandIn.openRequests = 0;
        shadowOf(usb).setAttachedUsbAccessory(accessory);
        shadowOf(usb).grantPermission(accessory);
        AppRunner.waitFor("the loading state", () -> Integer.valueOf(2).equals(MirrorStateLiveData.getInstance().getValue()));
        assertEquals(0, UsbAccessoryStandIn.openRequests);
        AppRunner.waitFor("the open after three finds", () -> UsbAccessoryStandIn.openRequests > 0);
        // the loading countdown runs about 26 s from the first find; the next find loads again
        List<Integer> states = new ArrayList<>();
        Observer<Integer> observer = states::add;
        MirrorStateLiveData.getInstance().observeForever(observer);
        AppRunner.waitFor("the loading timeout", 35, () -> states.contains(7));
        MirrorStateLiveData.getInstance().removeObserver(observer);
        shadowOf(usb).setAttachedUsbAccessory(null);
    }

    @Test
    public void hostModeDeviceWithTheGlassesIdsIsOpenedOnItsBulkEndpoints() throws Exception {
        AppRunner.launch();
        UsbInterface vendor = new UsbInterface(0, 0, "glasses", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        vendor.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "glasses", 0, 0);
        configuration.setInterfaces(new UsbInterface[]{vendor});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x18d1, 0x2d04, 0, 0, 0, "Galdalor",
                "AR Glasses", "1.0", new UsbConfiguration[]{configuration}, "0001", false, false, false, false, false)
                .build((IUsbSerialReader) Proxy.newProxyInstance(IUsbSerialReader.class.getClassLoader(),
                        new Class<?>[]{IUsbSerialReader.class}, (proxy, method, args) -> null));
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(usb).addOrUpdateUsbDevice(device, true);

        Object host = UsbHostHelper.getInstance();
        AppRunner.waitFor("the opened device", () -> AppRunner.get(host, "epOut") != null);
        assertEquals(0x81, ((UsbEndpoint) AppRunner.get(host, "epIn")).getAddress());
        assertEquals(0x01, ((UsbEndpoint) AppRunner.get(host, "epOut")).getAddress());
        // Robolectric's connection feeds bulk reads only through UsbRequest, which the app does not
        // use: its first bulk read waits here, where the run stops.
    }
}
