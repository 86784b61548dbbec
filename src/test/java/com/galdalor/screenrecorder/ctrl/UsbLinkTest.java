package com.galdalor.screenrecorder.ctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.usb.UsbManager;
import android.widget.TextView;

import androidx.lifecycle.Observer;

import com.galdalor.glasses.AppRunner;
import com.galdalor.glasses.R;
import com.galdalor.glasses.ui.main.MainActivity;
import com.galdalor.screenrecorder.bean.MirrorStateLiveData;
import com.galdalor.stubs.GlassesStandIn;
import com.galdalor.stubs.UsbStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

/** The glasses over USB, on the USB stand-ins: accessory, host mode, and the cable pulled. */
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

    /**
     * Plugs the glasses in over USB and plays the user's consent; checks the states on the way
     * (from the first in the list), the connected home screen with the glasses' versions, and what
     * the glasses received; then the glasses hang, and the app stops mirroring.
     */
    private static void linkThenHang(GlassesStandIn glasses, Runnable plugIn, Integer... statesOnTheWay) {
        AppRunner.grantPermissions();
        AppRunner.launch();
        MainActivity home = AppRunner.find(MainActivity.class);
        List<Integer> states = new ArrayList<>();
        Observer<Integer> observer = states::add;
        MirrorStateLiveData.getInstance().observeForever(observer);
        try {
            plugIn.run();
            AppRunner.waitFor("the consent state", 30, () -> states.contains(3));
            AppRunner.answerConsent(home, Activity.RESULT_OK);
            AppRunner.waitFor("the connected state", 30, () -> states.contains(4));
            List<Integer> firsts = new ArrayList<>(new LinkedHashSet<>(states));
            firsts.remove(null);
            assertEquals(Arrays.asList(statesOnTheWay), firsts.subList(0, statesOnTheWay.length));
            AppRunner.waitFor("the versions", () -> "5".equals(text(home, R.id.mian_ar_ver_txt)));
            assertEquals("1.0.0.1", text(home, R.id.mian_acb_ver_txt));
            assertEquals(home.getString(R.string.device_connect_text), text(home, R.id.main_device_state_txt));
            AppRunner.waitFor("the first VDAT", () -> glasses.has("VDAT #1"));
            assertTrue(glasses.has("STAR reply"));

            glasses.silent = true;
            AppRunner.waitFor("the mirroring to stop", 30, () -> !CtrlCenter.getInstance().isMirroring());
        } finally {
            MirrorStateLiveData.getInstance().removeObserver(observer);
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void accessoryLinkFromAttachToUnplug() {
        GlassesStandIn glasses = new GlassesStandIn();
        try {
            linkThenHang(glasses, () -> UsbStandIn.plugInAccessory(glasses), 2, 3, 4);
            assertTrue(glasses.has("USB heartbeat echoed"));
            AppRunner.waitFor("the disconnected state", () -> Integer.valueOf(1).equals(MirrorStateLiveData.getInstance().getValue()));
            UsbStandIn.unplug(glasses);
            // the app's pending read fails and it closes the accessory
            AppRunner.waitFor("the accessory closed", () -> !MirrorPreferenceHelper.isUSBAOAConnect);
        } finally {
            glasses.close();
        }
    }

    @Test
    public void accessoryAtEndOfStreamIsClosedAndOpenedAgain() {
        AppRunner.grantPermissions();
        AppRunner.launch();
        // the stream ends before the glasses' first heartbeat, then after it
        UsbStandIn.plugInEndedAccessory();
        AppRunner.waitFor("a third open", 40, () -> UsbStandIn.accessoryOpens() >= 3);
    }

    @Test
    public void hostModeLinkFromAttachToUnplug() {
        GlassesStandIn glasses = new GlassesStandIn();
        try {
            linkThenHang(glasses, () -> UsbStandIn.plugInDevice(glasses), 3, 4);
            assertTrue(glasses.has("USB heartbeat echoed"));
            UsbStandIn.unplug(glasses);
            unplug(false);
            assertEquals(Integer.valueOf(1), MirrorStateLiveData.getInstance().getValue());
        } finally {
            glasses.close();
        }
    }
}
