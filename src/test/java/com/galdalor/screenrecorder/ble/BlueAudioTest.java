package com.galdalor.screenrecorder.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.AudioManager;
import android.widget.ImageView;

import com.galdalor.glasses.AppRunner;
import com.galdalor.glasses.R;
import com.galdalor.glasses.ui.main.MainActivity;
import com.galdalor.glasses.ui.main.OpenGpsDialog;
import com.galdalor.screenrecorder.bean.DeviceBlueLiveData;
import com.galdalor.screenrecorder.ui.PublicHintDialog;
import com.galdalor.stubs.BluetoothRadioStandIn;
import com.galdalor.stubs.GlassesStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothA2dp;

/** The glasses' Bluetooth audio, linked by the app with the phone's radio stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BlueAudioTest {
    private final GlassesStandIn glasses = new GlassesStandIn();

    @After
    public void tearDown() {
        glasses.close();
        BluetoothRadioStandIn.clear();
        AppRunner.reset();
    }

    private MainActivity start() throws Exception {
        AppRunner.grantPermissions();
        AppRunner.launch();
        MainActivity home = AppRunner.find(MainActivity.class);
        glasses.connect(GlassesStandIn.LINK_PORT);
        AppRunner.answerConsent(home, Activity.RESULT_OK);
        return home;
    }

    private static int icon(Activity home) {
        ImageView img = home.findViewById(R.id.main_blue_state_img);
        return shadowOf(img.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void autoLinkBondsConnectsAndTurnsTheMusicUp() throws Exception {
        BluetoothRadioStandIn.switchOn();
        MainActivity home = start();
        AppRunner.waitFor("the audio link", () -> icon(home) == R.mipmap.icon_blue_connect);
        AudioManager audio = (AudioManager) home.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // the state poll (every 2 s) lets each proxy it asks for go; one may be open mid-poll
        int open = BluetoothRadioStandIn.openProxies();
        int asked = BluetoothRadioStandIn.proxiesAsked();
        AppRunner.waitFor("three state polls", () -> BluetoothRadioStandIn.proxiesAsked() >= asked + 3);
        assertTrue(BluetoothRadioStandIn.openProxies() <= open + 1);
    }

    @Test
    public void linkRequestAfterARefusedConnectLinksAndThePollStartedBeforeAnyStateRuns() {
        BluetoothA2dp a2dp = BluetoothRadioStandIn.switchOn();
        BluetoothRadioStandIn.headsetInRange("AR-GLASSES-AUDIO", "12:34:56:78:9A:BC");
        BlueAudioManager manager = new BlueAudioManager(RuntimeEnvironment.getApplication());
        manager.initialize();
        // the glasses' audio name reaches the state only when the main looper next runs, after the
        // poll's first tick
        DeviceBlueLiveData.getInstance().setValue(null);
        DeviceBlueLiveData.getInstance().setAudioBluetoothID("AR-GLASSES-AUDIO");
        manager.startAudioBlueStateTimer();
        BluetoothRadioStandIn.refuseNextConnect = true;
        manager.createBlueLink("AR-GLASSES-AUDIO", "12:34:56:78:9A:BC");
        AppRunner.waitFor("the refused connect", () -> !BluetoothRadioStandIn.refuseNextConnect);
        manager.createBlueLink("AR-GLASSES-AUDIO", "12:34:56:78:9A:BC");
        AppRunner.waitFor("the audio link", () -> DeviceBlueLiveData.getInstance().isConnectAudioBluetooth());
        // the link drops with no broadcast: the poll sees it
        ((ShadowBluetoothA2dp) Shadow.extract(a2dp)).removeDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("12:34:56:78:9A:BC"));
        AppRunner.waitFor("the poll", () -> !DeviceBlueLiveData.getInstance().isConnectAudioBluetooth());
        manager.disconnectAudioBT();
    }

    @Test
    public void droppedLinkReconnectsUnlessTheGlassesClosedTheirAudio() throws Exception {
        BluetoothA2dp a2dp = BluetoothRadioStandIn.switchOn();
        MainActivity home = start();
        AppRunner.waitFor("the audio link", () -> icon(home) == R.mipmap.icon_blue_connect);
        BluetoothRadioStandIn.dropLink(a2dp, glasses.audioMac);
        AppRunner.waitFor("the link back", () -> a2dp.getConnectedDevices().size() == 1
                && icon(home) == R.mipmap.icon_blue_connect);

        glasses.audioBtConnected = false;
        AppRunner.waitFor("the glasses' audio closed", () -> !DeviceBlueLiveData.getInstance().isAudioBLEConn());
        BluetoothRadioStandIn.dropLink(a2dp, glasses.audioMac);
        AppRunner.waitFor("the icon off", () -> icon(home) == R.mipmap.icon_blue_disconnect);
        assertEquals(0, a2dp.getConnectedDevices().size());
    }

    @Test
    public void unplugDisconnectsTheAudio() throws Exception {
        BluetoothA2dp a2dp = BluetoothRadioStandIn.switchOn();
        MainActivity home = start();
        AppRunner.waitFor("the audio link", () -> icon(home) == R.mipmap.icon_blue_connect);
        glasses.close();
        AppRunner.waitFor("the icon off", () -> icon(home) == R.mipmap.icon_blue_disconnect);
        assertEquals(0, a2dp.getConnectedDevices().size());
    }

    @Test
    public void locationOffOpensTheGpsDialogOnce() throws Exception {
        BluetoothRadioStandIn.switchOn();
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(false);
        MainActivity home = start();
        // the GPS dialog of the start is closed by the user
        AppRunner.close(AppRunner.find(OpenGpsDialog.class));
        AppRunner.waitFor("the audio name", () -> !DeviceBlueLiveData.getInstance().getAudioBluetoothID().isEmpty());
        DeviceBlueLiveData.getInstance().sendMsg();
        String hint = home.getString(R.string.enable_gps_blue_hint);
        Intent[] dialog = new Intent[1];
        AppRunner.waitFor("the GPS dialog", () -> (dialog[0] = AppRunner.startedWith(OpenGpsDialog.KEY_TITLE_MSG, hint)) != null);
        AppRunner.start(dialog[0]);
        DeviceBlueLiveData.getInstance().sendMsg();
        AppRunner.idle(java.time.Duration.ofSeconds(1));
        assertNull(AppRunner.startedWith(OpenGpsDialog.KEY_TITLE_MSG, hint));
        assertEquals(R.mipmap.icon_blue_disconnect, icon(home));
    }

    @Test
    public void headsetNotFoundInTimeShowsTheTimeoutHint() throws Exception {
        BluetoothRadioStandIn.switchOn();
        AppRunner.grantPermissions();
        AppRunner.launch();
        MainActivity home = AppRunner.find(MainActivity.class);
        glasses.connect(GlassesStandIn.LINK_PORT);
        BluetoothRadioStandIn.clear();
        AppRunner.answerConsent(home, Activity.RESULT_OK);
        String hint = String.format(home.getString(R.string.audio_BT_connect_timeout_hint_1), glasses.audioName)
                + "\n" + home.getString(R.string.audio_BT_connect_timeout_hint_3);
        // four scan rounds of 12 s, 15 s apart
        AppRunner.waitFor("the timeout hint", 75, () -> AppRunner.startedWith(PublicHintDialog.KEY_HINT_MSG, hint) != null);
        assertEquals(R.mipmap.icon_blue_disconnect, icon(home));
    }

    @Test
    public void onlyAHeadsetOfTheGlassesNameAndAnAudioClassIsBonded() {
        BluetoothRadioStandIn.switchOn();
        Context context = RuntimeEnvironment.getApplication();
        BlueAudioManager manager = new BlueAudioManager(context);
        manager.initialize();
        manager.createBlueLink("AR-GLASSES-AUDIO", "12:34:56:78:9A:BC");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice otherClass = found(context, adapter, "12:34:56:78:9A:01", "AR-GLASSES-AUDIO", 0x200404 & ~0x1ffc | 1024);
        BluetoothDevice otherName = found(context, adapter, "12:34:56:78:9A:02", "OTHER-HEADPHONES", 0x240418);
        BluetoothDevice headset = found(context, adapter, "12:34:56:78:9A:03", "AR-GLASSES-AUDIO", 0x240404);
        assertEquals(BluetoothDevice.BOND_NONE, otherClass.getBondState());
        assertEquals(BluetoothDevice.BOND_NONE, otherName.getBondState());
        assertEquals(BluetoothDevice.BOND_BONDED, headset.getBondState());
        // a headset whose name is not resolved yet is passed over
        BluetoothDevice unnamed = adapter.getRemoteDevice("12:34:56:78:9A:04");
        shadowOf(unnamed).setBluetoothClass(new BluetoothClass(0x240418));
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, unnamed)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        AppRunner.idle(java.time.Duration.ZERO);
        manager.disconnectAudioBT();
    }

    /** The radio finds a device in range, of that name and class. */
    private static BluetoothDevice found(Context context, BluetoothAdapter adapter, String mac, String name, int cod) {
        BluetoothRadioStandIn.inRange(name, mac, cod);
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setBluetoothClass(new BluetoothClass(cod));
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        AppRunner.idle(java.time.Duration.ZERO);
        return device;
    }
}
