/*
 * Decides where a launch goes. It records whether the start came from the launcher or from some
 * other source, stores the screen size, then opens either the device upgrade screen or the main
 * screen and finishes itself. The upgrade screen is chosen only when the main and upgrade
 * activities both already exist and the shared upgrading flag is set.
 */
package com.galdalor.glasses.ui.start;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.galdalor.glasses.MainApplication;
import com.galdalor.glasses.ui.main.MainActivity;
import com.galdalor.glasses.ui.upgrade.device.DeviceUpgradeActivity;
import com.galdalor.screenrecorder.ctrl.MirrorPreferenceHelper;
import com.galdalor.screenrecorder.ctrl.SGLog;
import com.galdalor.screenrecorder.util.PhoneScreenUtil;

public class StartActivity extends AppCompatActivity {
    private static final String TAG = "StartActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = this.getIntent();
        checkThirdParty(intent);

        PhoneScreenUtil.setScreenSize(this);

        boolean isHaveMainActivity = MainApplication.isHaveActivity(MainActivity.class);
        boolean isHaveUpgradeActivity = MainApplication.isHaveActivity(DeviceUpgradeActivity.class);
        boolean isUpgradeing = MirrorPreferenceHelper.DEVICE_IS_UPGRADEING;
        SGLog.msg("StartActivity...isHaveMainActivity : " + isHaveMainActivity
                + ",isHaveUpgradeActivity: "+isHaveUpgradeActivity
                + ", isUpgradeing:" + isUpgradeing);
        // Only one combination leads to the upgrade screen: main present, upgrade present and
        // upgrading true. For example, main present with no upgrade activity, or no main activity
        // at all, both go to startHome.
        if (isHaveMainActivity) {
            if (isHaveUpgradeActivity && isUpgradeing) {
                SGLog.msg("start DeviceUpgradeActivity......");
                Intent it = new Intent(this, DeviceUpgradeActivity.class);
                startActivity(it);
                finish();
            }else {
                startHome();
            }
        } else {
            startHome();
        }
    }

    /**
     * Calling finish() after startActivity removes this screen from the back stack, so pressing
     * back from the main screen does not return here.
     */
    private void startHome() {
        SGLog.msg("start MainActivity......");
        Intent it = new Intent(this, MainActivity.class);
        startActivity(it);
        finish();
    }

    /**
     * 判断启动来源
     */
    private void checkThirdParty(Intent it) {
        Intent intent = it;
        // A non-null source bounds is taken as a launcher start. Any other start sets the shared
        // USB flag to true, and nothing here sets it back to false.
        if (intent.getSourceBounds() != null) {
            // 从 Launcher 启动
            SGLog.msg("StartActivity onCreate launcher启动");
        } else {
            // 从别的应用或者第三方启动
            MirrorPreferenceHelper.isUSBAOAConnect = true;
            SGLog.msg("StartActivity onCreate usb启动");
        }
    }
}
