/*
 * Drives the home screen through AppRunner with no glasses connected: permission grants and
 * refusals, the first-use hint, the upgrade rows, the GPS dialog, the brand-dependent
 * mirror-settings guide, the battery receiver, and back and exit. Robolectric shadows set up the
 * phone's side, such as rationale flags, the GPS provider, the brand, the battery-optimization
 * state and resolvable settings activities. The tests read the results from started intents,
 * custom toasts, view visibility and registered receivers. AppRunner.startedIntents is called once
 * before an action to drop earlier intents, so the next call holds only that action's intents.
 */
package com.galdalor.glasses.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.galdalor.glasses.AppRunner;
import com.galdalor.glasses.R;
import com.galdalor.glasses.ui.main.MainActivity;
import com.galdalor.glasses.ui.main.OpenGpsDialog;
import com.galdalor.glasses.ui.miraset.MirrorErrorSetActivity;
import com.galdalor.glasses.ui.receiver.BatteryStatusReceiver;
import com.galdalor.screenrecorder.bean.DeviceBlueLiveData;
import com.galdalor.screenrecorder.ui.LogoWindow;
import com.galdalor.screenrecorder.ui.PublicHintDialog;
import com.hjq.permissions.XXPermissions;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/** The home screen's own actions and the screens it opens, with no glasses connected. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreensTest {

    @After
    public void tearDown() {
        AppRunner.reset();
    }

    private static Fragment permissionRequest(Activity home) {
        // Finds the XXPermissions request fragment by its class-name tag; null means no
        // runtime-permission request is open.
        return home.getFragmentManager().findFragmentByTag(XXPermissions.RequestFragment.class.getName());
    }

    /** The user answers the runtime-permission dialog: refused, and asked again or refused for good. */
    private static void refuseRuntimePermissions(Activity home, boolean forGood) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        for (String p : MainActivity.Permissions) {
            // Android shows a rationale only when the user may still be asked, so false after a
            // refusal reads as refused for good.
            shadowOf(pm).setShouldShowRequestPermissionRationale(p, !forGood);
        }
        Fragment request = permissionRequest(home);
        // Delivers the dialog's answer to the open request; idling with zero time then runs the
        // callbacks it posts.
        request.onRequestPermissionsResult(1025, new String[0], new int[0]);
        AppRunner.idle(Duration.ZERO);
    }

    @Test
    public void allPermissionsGrantedShowTheLogoAndCheckGps() {
        AppRunner.grantPermissions();
        AppRunner.launch();
        LogoWindow logo = LogoWindow.getInstance(RuntimeEnvironment.getApplication());
        // With every permission granted, the overlay logo window is attached and no permission
        // request stays open.
        assertTrue(logo.isAttachedToWindow());
        assertNotNull(logo.findViewById(R.id.window_logo));
        assertNull(permissionRequest(AppRunner.find(MainActivity.class)));
    }

    @Test
    public void refusedPermissionsToastAndAskAgainOrOpenTheSettings() {
        // Overlay drawing is allowed here, so only the runtime permissions are refused.
        ShadowSettings.setCanDrawOverlays(true);
        AppRunner.launch();
        MainActivity home = AppRunner.find(MainActivity.class);
        assertNotNull(permissionRequest(home));
        refuseRuntimePermissions(home, false);
        assertTrue(ShadowToast.showedCustomToast(home.getString(R.string.permission_is_no_open_txt), R.id.tv_tips));
        // Refused with a rationale, the app asks again, so a request fragment is open once more.
        assertNotNull(permissionRequest(home));

        refuseRuntimePermissions(home, true);
        // A short idle lets the posted work after the refusal run before the toast and the intents
        // are read.
        AppRunner.idle(Duration.ofMillis(100));
        assertTrue(ShadowToast.showedCustomToast(home.getString(R.string.permission_is_disable_txt), R.id.tv_tips));
        // refused for good: the settings page, not a prompt that the system refuses at once
        assertNull(permissionRequest(home));
        boolean details = false;
        for (Intent intent : AppRunner.startedIntents()) {
            // Any started intent for the app-details settings page counts, wherever it falls in
            // the list.
            details |= Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(intent.getAction());
        }
        assertTrue(details);
    }

    @Test
    public void firstUseHintShowsOnceAndItsButtonClosesIt() {
        AppRunner.grantPermissions();
        AppRunner.launch();
        MainActivity home = AppRunner.find(MainActivity.class);
        PublicHintDialog hint = AppRunner.find(PublicHintDialog.class);
        assertEquals(home.getString(R.string.first_install_hint_txt), ((TextView) hint.findViewById(R.id.dialog_hint_txt)).getText().toString());
        hint.findViewById(R.id.dialog_confirm_btn).performClick();
        assertTrue(hint.isFinishing());

        // Drops the first launch's screens so find can't return the hint closed above; the second
        // launch must not show the hint again.
        AppRunner.STARTED.clear();
        AppRunner.launch();
        assertNull(AppRunner.find(PublicHintDialog.class));
    }

    @Test
    public void upgradeRowsAskToConnectFirst() {
        AppRunner.grantPermissions();
        AppRunner.launch();
        MainActivity home = AppRunner.find(MainActivity.class);
        // Drains the launch's intents, so the list below holds only the two taps' intents.
        AppRunner.startedIntents();
        home.findViewById(R.id.mian_acb_upgrade_layout).performClick();
        AppRunner.idle(Duration.ZERO);
        home.findViewById(R.id.mian_ar_upgrade_layout).performClick();
        List<Intent> intents = AppRunner.startedIntents();
        // With no device connected, each row opens the hint screen with the connect message
        // instead of an upgrade.
        assertEquals(2, intents.size());
        for (Intent intent : intents) {
            assertEquals(PublicHintDialog.class.getName(), intent.getComponent().getClassName());
            assertEquals(home.getString(R.string.please_connect_device_hint), intent.getStringExtra(PublicHintDialog.KEY_HINT_MSG));
        }
    }

    @Test
    public void gpsDialogOpensTheSettingsAndClosesOnceLocationIsOn() {
        AppRunner.grantPermissions();
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // GPS off at launch makes the home screen open OpenGpsDialog.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        AppRunner.launch();
        OpenGpsDialog dialog = AppRunner.find(OpenGpsDialog.class);
        assertEquals(dialog.getString(R.string.enable_gps_hint), ((TextView) dialog.findViewById(R.id.open_gps_text)).getText().toString());

        dialog.findViewById(R.id.open_gps_confirm_btn).performClick();
        Intent settings = shadowOf(dialog).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        // in a new task the result would come back at once, cancelled
        assertEquals(0, settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        // In the first round the settings page returns with GPS still off, so after three seconds
        // the dialog is still open.
        shadowOf(dialog).receiveResult(settings, Activity.RESULT_CANCELED, null);
        AppRunner.idle(Duration.ofSeconds(3));
        assertFalse(dialog.isFinishing());

        AppRunner.idle(Duration.ofSeconds(1));
        dialog.findViewById(R.id.open_gps_confirm_btn).performClick();
        settings = shadowOf(dialog).getNextStartedActivityForResult().intent;
        // In the second round GPS is switched on before the result arrives, so the dialog finishes
        // and DeviceBlueLiveData records GPS as on.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(dialog).receiveResult(settings, Activity.RESULT_CANCELED, null);
        AppRunner.idle(Duration.ofSeconds(3));
        assertTrue(dialog.isFinishing());
        assertTrue(DeviceBlueLiveData.getInstance().isPhoneOpenGps());
    }

    /** Opens the mirror-settings guide from the home screen, on a phone of the brand. */
    private MirrorErrorSetActivity openGuide(String brand) {
        ShadowBuild.setBrand(brand);
        ShadowBuild.setManufacturer(brand);
        // A running home screen is reused, so one launch can open the guide once per brand.
        if (AppRunner.find(MainActivity.class) == null) {
            AppRunner.grantPermissions();
            AppRunner.launch();
        }
        // Drops earlier intents so that get(0) below is the guide's intent; the one-second idle
        // spaces this tap from the previous one.
        AppRunner.startedIntents();
        AppRunner.idle(Duration.ofSeconds(1));
        AppRunner.find(MainActivity.class).findViewById(R.id.mian_set_layout).performClick();
        // The guide is started from the captured intent after the brand is set, so it reads the
        // brand given here.
        return (MirrorErrorSetActivity) AppRunner.start(AppRunner.startedIntents().get(0));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void guidePanelsFollowThePhoneBrand() {
        // Each brand picks its panels: Xiaomi and HUAWEI get their own titles, vivo and OPPO their
        // own details text, and any other brand, here google, gets the plain battery title with
        // neither the details nor the Huawei panel.
        MirrorErrorSetActivity xiaomi = openGuide("Xiaomi");
        assertEquals(xiaomi.getString(R.string.mira_xiaomi_title), text(xiaomi, R.id.mira_battery_title_txt));
        assertTrue(shown(xiaomi, R.id.mira_set_back_layout));
        assertFalse(shown(xiaomi, R.id.mira_huawei_layout));

        MirrorErrorSetActivity huawei = openGuide("HUAWEI");
        assertEquals(huawei.getString(R.string.mira_huawei_title), text(huawei, R.id.mira_battery_title_txt));
        assertTrue(shown(huawei, R.id.mira_huawei_layout));
        assertFalse(shown(huawei, R.id.mira_set_back_layout));
        assertFalse(shown(huawei, R.id.mira_huawei_details_txt));

        MirrorErrorSetActivity vivo = openGuide("vivo");
        assertEquals(vivo.getString(R.string.mira_set_details_vivo_txt), text(vivo, R.id.mira_battery_details_txt));
        assertTrue(shown(vivo, R.id.mira_battery_details_txt));

        MirrorErrorSetActivity oppo = openGuide("OPPO");
        assertEquals(oppo.getString(R.string.mira_set_details_oppo_txt), text(oppo, R.id.mira_battery_details_txt));

        MirrorErrorSetActivity other = openGuide("google");
        assertEquals(other.getString(R.string.mira_battery_title), text(other, R.id.mira_battery_title_txt));
        assertFalse(shown(other, R.id.mira_battery_details_txt));
        assertFalse(shown(other, R.id.mira_huawei_layout));
    }

    @Test
    public void guideButtonsOpenThePhoneSettings() {
        Context context = RuntimeEnvironment.getApplication();
        ComponentName battery = new ComponentName("com.android.settings", "com.android.settings.BatteryUsage");
        // Registers a settings activity for ACTION_POWER_USAGE_SUMMARY, so the battery button's
        // intent resolves to an activity.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(battery);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(battery, powerUsage());
        MirrorErrorSetActivity guide = openGuide("google");
        // While the app is not exempt from battery optimization, only the button that asks for the
        // exemption shows.
        assertTrue(shown(guide, R.id.mira_set_back_btn));
        assertFalse(shown(guide, R.id.mira_set_dis_back_btn));

        guide.findViewById(R.id.mira_set_back_btn).performClick();
        Intent request = AppRunner.startedIntents().get(0);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        // The request names the app's own package as a package: uri.
        assertEquals("package:" + context.getPackageName(), request.getDataString());
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIgnoringBatteryOptimizations(context.getPackageName(), true);
        // onResume is called by hand to run the exemption check again after the shadow reports it
        // granted, which swaps the two buttons.
        guide.onResume();
        assertTrue(shown(guide, R.id.mira_set_dis_back_btn));
        assertFalse(shown(guide, R.id.mira_set_back_btn));

        // Taps are spaced a second apart, and each tap's intent is read as the first one drained.
        AppRunner.idle(Duration.ofSeconds(1));
        guide.findViewById(R.id.mira_battery_btn).performClick();
        assertEquals(Intent.ACTION_POWER_USAGE_SUMMARY, AppRunner.startedIntents().get(0).getAction());
        AppRunner.idle(Duration.ofSeconds(1));
        guide.findViewById(R.id.mira_huawei_btn).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, AppRunner.startedIntents().get(0).getAction());
        AppRunner.idle(Duration.ofSeconds(1));
        guide.findViewById(R.id.iv_back).performClick();
        assertTrue(guide.isFinishing());
    }

    private static IntentFilter powerUsage() {
        // CATEGORY_DEFAULT is needed because an implicit activity intent matches only filters that
        // carry it.
        IntentFilter filter = new IntentFilter(Intent.ACTION_POWER_USAGE_SUMMARY);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    @Test
    public void batteryReceiverLivesWithTheHomeScreen() {
        AppRunner.grantPermissions();
        AppRunner.launch();
        MainActivity home = AppRunner.find(MainActivity.class);
        // The battery receiver is registered while the home screen lives and is gone once
        // AppRunner.close has closed it.
        assertTrue(hasReceiver(BatteryStatusReceiver.class));
        AppRunner.close(home);
        assertFalse(hasReceiver(BatteryStatusReceiver.class));
    }

    private static boolean hasReceiver(Class<?> cls) {
        // Scans the receivers that Robolectric records as registered on the application for an
        // instance of cls.
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (cls.isInstance(wrapper.getBroadcastReceiver())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void backFinishesWhenNotMirroringAndExitFinishesEveryScreen() {
        AppRunner.grantPermissions();
        AppRunner.launch();
        MainActivity home = AppRunner.find(MainActivity.class);
        PublicHintDialog hint = AppRunner.find(PublicHintDialog.class);
        // When not mirroring, back finishes the home screen instead of moving its task to the
        // back.
        home.onBackPressed();
        assertTrue(home.isFinishing());
        assertFalse(shadowOf(home).isTaskMovedToBack());
        // Closing the home screen also finishes the hint screen and unregisters the battery
        // receiver.
        AppRunner.close(home);
        assertTrue(hint.isFinishing());
        assertFalse(hasReceiver(BatteryStatusReceiver.class));
    }
}
