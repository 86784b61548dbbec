package com.galdalor.screenrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.projection.MediaProjectionManager;
import android.view.View;
import android.widget.TextView;

import com.galdalor.glasses.AppRunner;
import com.galdalor.glasses.R;
import com.galdalor.glasses.net.RetrofitClient;
import com.galdalor.screenrecorder.ctrl.CtrlCenter;
import com.galdalor.screenrecorder.ctrl.TcpProxy;
import com.galdalor.screenrecorder.service.MainService;
import com.galdalor.screenrecorder.ui.PublicHintDialog;
import com.galdalor.stubs.GlassesStandIn;
import com.galdalor.stubs.TouchHelperStandIn;
import com.galdalor.stubs.UpdateServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

/** The glasses' link over the network, with the glasses stand-in on the other end. */
@RunWith(RobolectricTestRunner.class)
public class GlassesLinkTest {
    private final GlassesStandIn glasses = new GlassesStandIn();

    @After
    public void tearDown() {
        glasses.close();
        AppRunner.reset();
    }

    /** Connects the glasses and answers the screen-capture consent as the user does. */
    static Activity connectAndMirror(GlassesStandIn glasses, int consent) throws Exception {
        Activity home = AppRunner.launch();
        glasses.connect(GlassesStandIn.LINK_PORT);
        AppRunner.waitFor("the STAR reply", () -> glasses.has("STAR reply"));
        AppRunner.answerConsent(home, consent);
        return home;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void waitForState(Activity home, int textId) {
        // The expected text is read from resources, so the comparison holds in any device
        // language.
        String expected = home.getString(textId);
        AppRunner.waitFor("the state " + expected, () -> expected.equals(text(home, R.id.main_device_state_txt)));
    }

    @Test
    public void linkAndMirroring() throws Exception {
        Activity home = connectAndMirror(glasses, Activity.RESULT_OK);
        // The first VDAT frame must carry 18 bytes at angle 0 with NAL types 7 and 8, which in
        // H.264 are SPS and PPS.
        AppRunner.waitFor("the SPS/PPS", () -> glasses.has("VDAT #1 angle=0 bytes=18 nal=7,8"));
        assertTrue(CtrlCenter.getInstance().isMirroring());
        waitForState(home, R.string.device_connect_text);
        // Back must move the task behind other apps rather than finish the home screen.
        home.onBackPressed();
        assertTrue(shadowOf(home).isTaskMovedToBack());
        assertFalse(home.isFinishing());
    }

    @Test
    public void homeShowsConnectedArOnlyAndDisconnected() throws Exception {
        Activity home = connectAndMirror(glasses, Activity.RESULT_OK);
        waitForState(home, R.string.device_connect_text);
        AppRunner.waitFor("the versions", () -> text(home, R.id.mian_ar_ver_txt).equals("5"));
        assertEquals("1.0.0.1", text(home, R.id.mian_acb_ver_txt));
        assertEquals(View.VISIBLE, home.findViewById(R.id.main_device_connect_hint_txt).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.mian_acb_newver_layout).getVisibility());

        // With the glasses offline but the link still up, the state reads AR-disconnected; closing
        // the link then gives device-disconnected and hides the ACB row.
        glasses.glassesOnline = false;
        waitForState(home, R.string.ar_disconnect_text);

        glasses.close();
        waitForState(home, R.string.device_disconnect_text);
        assertEquals(View.GONE, home.findViewById(R.id.mian_acb_newver_layout).getVisibility());
    }

    @Test
    public void newerPackagesOnTheServerShowTheRedDots() throws Exception {
        UpdateServer server = new UpdateServer(new File("stubs/update-server"), new File("target/update-server-logs"), 0);
        try {
            // Set before launch so the app's version check goes to this server.
            RetrofitClient.API_SERVICE = server.url();
            Activity home = connectAndMirror(glasses, Activity.RESULT_OK);
            AppRunner.waitFor("the ACB red dot", () -> home.findViewById(R.id.main_acb_red_img).getVisibility() == View.VISIBLE);
            AppRunner.waitFor("the AR red dot", () -> home.findViewById(R.id.mian_ar_red_img).getVisibility() == View.VISIBLE);
        } finally {
            server.stop();
        }
    }

    @Test
    public void refusedConsentStartsNoCaptureAndAsksAtMostTwice() throws Exception {
        // connectAndMirror has refused once; after a second refusal, the loop lets the app run 80
        // rounds of AppRunner.idle and a 100 ms sleep, giving any third request time to appear.
        Activity home = connectAndMirror(glasses, Activity.RESULT_CANCELED);
        AppRunner.answerConsent(home, Activity.RESULT_CANCELED);
        for (int i = 0; i < 80; i++) {
            AppRunner.idle(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        // Every activity started for result is drained, and none may target the system capture
        // screen, so no third request is pending.
        Intent capture = ((MediaProjectionManager) home.getSystemService(Context.MEDIA_PROJECTION_SERVICE)).createScreenCaptureIntent();
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(home).getNextStartedActivityForResult()) != null) {
            assertNotEquals(capture.getComponent(), next.intent.getComponent());
        }
        // No service was started, and mirroring is off.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertFalse(CtrlCenter.getInstance().isMirroring());

        // the next connection asks again
        glasses.close();
        waitForState(home, R.string.device_disconnect_text);
        // A fresh connection must raise a new consent request for answerConsent to answer.
        GlassesStandIn again = new GlassesStandIn();
        try {
            again.connect(GlassesStandIn.LINK_PORT);
            AppRunner.answerConsent(home, Activity.RESULT_OK);
        } finally {
            again.close();
        }
    }

    @Test
    public void rotationAndRestartRequestRestartTheEncoder() throws Exception {
        connectAndMirror(glasses, Activity.RESULT_OK);
        AppRunner.waitFor("the first SPS/PPS", () -> glasses.has("VDAT #1"));
        // A copy of the current configuration with only the orientation changed, handed straight
        // to the service.
        Configuration landscape = new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        ((MainService) MainService.getServiceContext()).onConfigurationChanged(landscape);
        // After rotation, the app sends a new STAR reply with a 1280x720 video size, then a second
        // SPS/PPS at angle 90.
        AppRunner.waitFor("the landscape STAR reply", () -> glasses.has("STAR reply video=1280x720"));
        AppRunner.waitFor("the landscape SPS/PPS", () -> glasses.has("VDAT #2 angle=90"));

        // A restart request from the glasses must produce a third stream start.
        glasses.restartEncode();
        AppRunner.waitFor("the restarted stream", () -> glasses.has("VDAT #3"));
    }

    @Test
    public void glassesMessagesTheAppActsOn() throws Exception {
        // Sets the phone's own Bluetooth name, so the later remote info naming another phone
        // differs from it.
        BluetoothAdapter.getDefaultAdapter().setName("MY-PHONE");
        Activity home = connectAndMirror(glasses, Activity.RESULT_OK);
        waitForState(home, R.string.device_connect_text);
        // passed over, with the link going on: a mirror command this phone does not know, an
        // update acknowledgement with no update running, a firmware file gone when it is opened
        glasses.send("MIRR", 0, new byte[4]);
        glasses.sendMsg(2, true, new byte[0]);
        CtrlCenter.getInstance().startUpgradeACBDevice("13_1024_0.0.0.9.gz", new CtrlCenter.WriteFirmwareToDeviceInterface() {
            public void onProgress(float currProgress, float allProgress) {
            }

            public void onError() {
            }

            public void onComplete() {
            }
        });
        // Besides the failure being logged, the next assertion requires the app to have replied to
        // the pull rather than left it with no answer.
        AppRunner.waitFor("the firmware pull", () -> glasses.has("firmware pull failed"));
        assertFalse(glasses.has("firmware pull failed: no answer"));

        // Not charging at level 2 must raise the low-battery close hint.
        glasses.charging = false;
        glasses.batteryLevel = 2;
        waitForHint(home.getString(R.string.low_battery_close_hint));

        // Audio linked to another phone raises the Bluetooth timeout hint with that phone's name
        // filled in.
        glasses.remoteInfo("11:22:33:44:55:66", "OTHER-PHONE");
        waitForHint(String.format(home.getString(R.string.audio_BT_connect_timeout_hint_2), "OTHER-PHONE"));

        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Music volume starts at 5; the glasses' volume message with true and 10 must raise it by
        // one step to 6.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        glasses.setVolume(true, 10);
        AppRunner.waitFor("the louder music", () -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 6);
    }

    private static void waitForHint(String hint) {
        // Passes once any started intent carries this text as its hint message.
        AppRunner.waitFor("the hint " + hint, () -> AppRunner.startedWith(PublicHintDialog.KEY_HINT_MSG, hint) != null);
    }

    @Test
    public void touchesFromTheGlassesReachTheTouchHelper() throws Exception {
        TouchHelperStandIn touchHelper = new TouchHelperStandIn();
        try {
            connectAndMirror(glasses, Activity.RESULT_OK);
            glasses.touch(3, (short) 100, (short) 200, true);
            AppRunner.waitFor("the touch call", () -> touchHelper.calls().contains("sendTouch[String, short, short, boolean] [3, 100, 200, true]"));
        } finally {
            // Stopped in finally, so it stops even when the wait fails.
            touchHelper.stop();
        }
    }

    @Test
    public void tunnelCarriesDataBothWays() throws Exception {
        // The tunnel is tested in the AOA session type.
        glasses.sessionType = "TYPE_AOA";
        connectAndMirror(glasses, Activity.RESULT_OK);
        // Command 1 opens tunnel 7 to port 51234, sent as two little-endian bytes: 51234 is
        // 0xC822, so 0x22, then 0xC8.
        glasses.tunnel(1, 7, new byte[]{(byte) 51234, (byte) (51234 >> 8)});
        AppRunner.waitFor("the tunnel open", () -> glasses.has("TCP_ cmd=1 id=7"));
        // Command 0 carries data; each payload must come back on the same tunnel id, and the
        // second send checks that the tunnel stays open.
        glasses.tunnel(0, 7, "hello".getBytes(StandardCharsets.UTF_8));
        AppRunner.waitFor("the echo", () -> glasses.has("TCP_ cmd=0 id=7 data=hello"));
        glasses.tunnel(0, 7, "again".getBytes(StandardCharsets.UTF_8));
        AppRunner.waitFor("the second echo", () -> glasses.has("TCP_ cmd=0 id=7 data=again"));
        // the echo server answers on loopback alone
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.2", 51234).close());

        // A second tunnel, id 8, is opened, so unsetIo has more than one client to drop.
        glasses.tunnel(1, 8, new byte[]{(byte) 51234, (byte) (51234 >> 8)});
        AppRunner.waitFor("the second tunnel open", () -> glasses.has("TCP_ cmd=1 id=8"));
        // The proxy and its client list are private, so they are read by field name; after
        // unsetIo, the list must be empty.
        TcpProxy proxy = (TcpProxy) AppRunner.get(CtrlCenter.getInstance(), "tcpProxy");
        proxy.unsetIo();
        assertTrue(((List<?>) AppRunner.get(proxy, "clients")).isEmpty());
    }

}
