/*
 * Decides whether the installed app is older than the version described in cloud upgrade info by
 * comparing integer version codes. One shared instance is created lazily on the first getInstance
 * call.
 */
package com.galdalor.glasses.ui.upgrade.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.galdalor.glasses.bean.AppUpgradeInfoBean;

public class AppUpgradeManage {
    private static final String TAG = AppUpgradeManage.class.getSimpleName();
    private static AppUpgradeManage instance;

    public static AppUpgradeManage getInstance() {
        if (instance == null) {
            instance = new AppUpgradeManage();
        }
        return instance;
    }

    /**
     * Falls back to 0 when the package lookup throws, which makes any positive cloud version code
     * count as newer.
     */
    private int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "getVersionCode: " + e.toString());
        }
        return versionCode;

    }

    public boolean isNeedUpdate(Context context, AppUpgradeInfoBean.AppInfoBean bean) {
        if (bean == null) {
            return false;
        }
        // Only a strictly greater code counts: cloud 12 against installed 11 returns true, while
        // 11 against 11 returns false.
        int cloudVersionCode = bean.getData().getVersionCode();
        if (cloudVersionCode > getVersionCode(context)) {

            return true;
        }
        return false;
    }

    public void onAppUpgradeInfo(Context context, AppUpgradeInfoBean.AppInfoBean bean){

    }

}
