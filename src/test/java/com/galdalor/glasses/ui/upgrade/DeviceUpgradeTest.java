package com.galdalor.glasses.ui.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.galdalor.glasses.AppRunner;
import com.galdalor.glasses.R;
import com.galdalor.glasses.net.RetrofitClient;
import com.galdalor.glasses.ui.main.ArErrorHintDialog;
import com.galdalor.glasses.ui.main.MainActivity;
import com.galdalor.glasses.ui.upgrade.device.DeviceUpgradeActivity;
import com.galdalor.screenrecorder.ctrl.MirrorPreferenceHelper;
import com.galdalor.screenrecorder.ui.PublicHintDialog;
import com.galdalor.screenrecorder.util.StorageUtils;
import com.galdalor.stubs.GlassesStandIn;
import com.galdalor.stubs.UpdateServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Upgrading the glasses' firmware from the home screen, with the glasses and server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class DeviceUpgradeTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final GlassesStandIn glasses = new GlassesStandIn();
    private UpdateServer server;
    private File data;

    @Before
    public void setUp() throws Exception {
        // The server serves this copy, so moving a package during a test leaves
        // stubs/update-server untouched.
        data = tmp.newFolder("data");
        File firmware = new File(data, "firmware");
        firmware.mkdirs();
        for (File f : new File("stubs/update-server/firmware").listFiles()) {
            Files.copy(f.toPath(), new File(firmware, f.getName()).toPath());
        }
        server = new UpdateServer(data, tmp.newFolder("logs"), 0);
        RetrofitClient.API_SERVICE = server.url();
    }

    @After
    public void tearDown() {
        glasses.close();
        server.stop();
        AppRunner.reset();
    }

    /** Connects the glasses, then taps the part's row on the home screen. */
    private DeviceUpgradeActivity openUpgrade(int row) throws Exception {
        AppRunner.grantPermissions();
        AppRunner.launch();
        MainActivity home = AppRunner.find(MainActivity.class);
        glasses.connect(GlassesStandIn.LINK_PORT);
        AppRunner.answerConsent(home, Activity.RESULT_OK);
        // The row is tapped only once the AR version label is no longer empty, which shows the
        // glasses have reported their versions.
        AppRunner.waitFor("the versions", () -> !text(home, R.id.mian_ar_ver_txt).isEmpty());
        // The download folder must exist before the upgrade screen downloads into it.
        new File(StorageUtils.DEF_DLD_FIRMWARE_PATH).mkdirs();
        home.findViewById(row).performClick();
        // startedOf gives null when the tap started no DeviceUpgradeActivity, which is turned into
        // a failure with a readable message; otherwise AppRunner.start creates the activity from
        // the intent.
        Intent next = AppRunner.startedOf(DeviceUpgradeActivity.class);
        if (next == null) {
            throw new AssertionError("no upgrade screen opened");
        }
        return (DeviceUpgradeActivity) AppRunner.start(next);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Opens the part's upgrade screen and taps its upgrade button. */
    private DeviceUpgradeActivity startUpgrade(int row) throws Exception {
        DeviceUpgradeActivity upgrade = openUpgrade(row);
        AppRunner.waitFor("the upgrade button", () -> shown(upgrade, R.id.device_upgrade_btn));
        upgrade.findViewById(R.id.device_upgrade_btn).performClick();
        return upgrade;
    }

    private static int progress(Activity upgrade) {
        // Strips the percent sign from the label, e.g. "45%" becomes 45.
        return Integer.parseInt(text(upgrade, R.id.device_progress_txt).replace("%", ""));
    }

    private void upgradesTo(int row, String version) throws Exception {
        DeviceUpgradeActivity upgrade = startUpgrade(row);
        assertEquals(version, text(upgrade, R.id.device_ver_txt));
        // Per the wait labels, the bar passes 30 during the download and 80 during the write;
        // waiting for each in turn checks it climbs through both phases.
        AppRunner.waitFor("the download", () -> progress(upgrade) >= 30);
        AppRunner.waitFor("the write", () -> progress(upgrade) >= 80);
        // Success is the know view shown, the upgrading view gone and the new version in the know
        // view's label.
        AppRunner.waitFor("the new version", () -> shown(upgrade, R.id.device_know_layout));
        assertEquals(View.GONE, upgrade.findViewById(R.id.device_upgradeing_layout).getVisibility());
        assertEquals(version, text(upgrade, R.id.know_dev_ver_txt));
    }

    @Test
    public void acbUpgrade() throws Exception {
        upgradesTo(R.id.mian_acb_upgrade_layout, "1.0.0.2");
        assertEquals("1.0.0.2", glasses.acbVersion);
        MainActivity home = AppRunner.find(MainActivity.class);
        // The home screen's red dot for this part must clear once the glasses run the newest
        // version.
        AppRunner.waitFor("the red dot gone", () -> !shown(home, R.id.main_acb_red_img));
    }

    @Test
    public void arUpgrade() throws Exception {
        upgradesTo(R.id.mian_ar_upgrade_layout, "6");
        assertEquals("6", glasses.arVersion);
    }

    @Test
    public void alreadyNewestShowsTheKnowView() throws Exception {
        glasses.acbVersion = "1.0.0.2";
        DeviceUpgradeActivity upgrade = openUpgrade(R.id.mian_acb_upgrade_layout);
        AppRunner.waitFor("the know view", () -> shown(upgrade, R.id.device_know_layout));
        assertTrue(shown(upgrade, R.id.device_know_btn));
        assertEquals(View.GONE, upgrade.findViewById(R.id.device_upgrade_btn).getVisibility());
        // with no upgrade running, the back key closes the screen
        upgrade.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Both down and up events are dispatched so the activity sees a full back press.
        upgrade.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(upgrade.isFinishing());
    }

    @Test
    public void failedDownloadOffersRetryThatCompletes() throws Exception {
        DeviceUpgradeActivity upgrade = openUpgrade(R.id.mian_acb_upgrade_layout);
        AppRunner.waitFor("the upgrade button", () -> shown(upgrade, R.id.device_upgrade_btn));
        // The package is moved away only after the upgrade button shows, so the screen has already
        // found the newer version and only the download fails.
        File pkg = new File(data, "firmware/13_1024_1.0.0.2.zip");
        File away = new File(tmp.getRoot(), "away.zip");
        Files.move(pkg.toPath(), away.toPath());
        upgrade.findViewById(R.id.device_upgrade_btn).performClick();
        AppRunner.waitFor("the download failure", () -> shown(upgrade, R.id.device_down_fail_layout));
        assertTrue(shown(upgrade, R.id.device_retry_btn));

        Files.move(away.toPath(), pkg.toPath(), StandardCopyOption.REPLACE_EXISTING);
        upgrade.findViewById(R.id.device_retry_btn).performClick();
        AppRunner.waitFor("the new version", () -> shown(upgrade, R.id.device_know_layout));
        assertEquals("1.0.0.2", glasses.acbVersion);
    }

    @Test
    public void failedInstallOffersRestore() throws Exception {
        glasses.failUpgrade = true;
        DeviceUpgradeActivity upgrade = startUpgrade(R.id.mian_acb_upgrade_layout);
        AppRunner.waitFor("the pull stopped", () -> glasses.has("firmware pull stopped"));
        AppRunner.waitFor("the restore view", () -> shown(upgrade, R.id.device_restore_btn));
        assertTrue(shown(upgrade, R.id.device_restore_layout));
    }

    @Test
    public void noNewVersionInTimeShowsTheTimeoutView() throws Exception {
        glasses.keepVersion = true;
        DeviceUpgradeActivity upgrade = startUpgrade(R.id.mian_ar_upgrade_layout);
        // The AR part is sent 14_1046_6.dfu; after that only the version report is missing.
        AppRunner.waitFor("the file taken", () -> glasses.has("firmware 14_1046_6.dfu taken"));
        // board 1 gives the AR part 60 s to report its new version
        AppRunner.waitFor("the timeout view", 75, () -> shown(upgrade, R.id.device_upgrade_timeout_layout));
        // The upgrading flag must be cleared once the timeout view shows.
        assertFalse(MirrorPreferenceHelper.DEVICE_IS_UPGRADEING);
    }

    @Test
    public void dfuModeOpensTheArErrorDialogAndItsUpgradeOffersRestore() throws Exception {
        glasses.dfuMode = true;
        AppRunner.grantPermissions();
        AppRunner.launch();
        MainActivity home = AppRunner.find(MainActivity.class);
        glasses.connect(GlassesStandIn.LINK_PORT);
        AppRunner.answerConsent(home, Activity.RESULT_OK);
        // A one-element array, since the lambda can only capture effectively final locals but must
        // hand out the intent it found.
        Intent[] dialog = new Intent[1];
        AppRunner.waitFor("the AR error dialog", () -> (dialog[0] = AppRunner.startedOf(ArErrorHintDialog.class)) != null);
        new File(StorageUtils.DEF_DLD_FIRMWARE_PATH).mkdirs();
        // Tapping OK in the dialog is what starts the upgrade screen for the AR part.
        AppRunner.start(dialog[0]).findViewById(R.id.dialog_ok_btn).performClick();
        Intent next = AppRunner.startedOf(DeviceUpgradeActivity.class);
        assertEquals(DeviceUpgradeActivity.UPGRADE_AR, next.getStringExtra(DeviceUpgradeActivity.UPGRADE_DEV_KEY));
        DeviceUpgradeActivity upgrade = (DeviceUpgradeActivity) AppRunner.start(next);
        AppRunner.waitFor("the restore offer", () -> shown(upgrade, R.id.device_restore_btn));
        // The server must have been asked for vid 14 and pid 1046 with productVersion=1 in the
        // query.
        assertTrue(server.requests().contains("/mirror_admin/product_files/devices/suitable?vid=14&pid=1046&productVersion=1"));
    }

    @Test
    public void lowBatteryRefusesTheStart() throws Exception {
        // At level 1 the app refuses to start: the tap shows the low-battery hint, and the
        // upgrading view stays hidden.
        glasses.batteryLevel = 1;
        DeviceUpgradeActivity upgrade = startUpgrade(R.id.mian_acb_upgrade_layout);
        Intent hint = AppRunner.startedOf(PublicHintDialog.class);
        assertEquals(upgrade.getString(R.string.low_battery_hint_txt), hint.getStringExtra(PublicHintDialog.KEY_HINT_MSG));
        assertEquals(View.GONE, upgrade.findViewById(R.id.device_upgradeing_layout).getVisibility());
    }

    @Test
    public void whileUpgradingBackDoesNothingAndTheLauncherBringsTheUpgradeBack() throws Exception {
        glasses.failUpgrade = true;
        DeviceUpgradeActivity upgrade = startUpgrade(R.id.mian_acb_upgrade_layout);
        // The back checks run only once DEVICE_IS_UPGRADEING is set, while the screen must refuse
        // to close.
        AppRunner.waitFor("the write", () -> MirrorPreferenceHelper.DEVICE_IS_UPGRADEING);
        // onKeyDown returns true, so the back key is consumed, and the on-screen back button does
        // not finish the activity either.
        assertTrue(upgrade.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        upgrade.findViewById(R.id.iv_back).performClick();
        assertFalse(upgrade.isFinishing());

        Context context = RuntimeEnvironment.getApplication();
        // Starting the app from the launcher while an upgrade runs must bring
        // DeviceUpgradeActivity forward with no part extra; its singleTask launch mode lets the
        // running instance be reused.
        AppRunner.start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        Intent back = AppRunner.startedOf(DeviceUpgradeActivity.class);
        assertNull(back.getStringExtra(DeviceUpgradeActivity.UPGRADE_DEV_KEY));
        ActivityInfo info = context.getPackageManager().getActivityInfo(back.getComponent(), 0);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, info.launchMode);
    }
}
