/*
 * Runs the firmware upgrade screen for one of two devices, ACB or AR, picked by an intent extra.
 * It covers looking up the new version, downloading the package, writing it to the device and
 * waiting for the device to report the new version. initView reads ids and current versions from
 * DeviceInfoLiveData and asks UpgradePresenter for upgrade info; the presenter callbacks store the
 * info beans, and setMainView picks the no-update, restore or new-version panel. A button click
 * goes to setUpgradeView, which downloads through DeviceUpgradeManage (0–30% progress) unless the
 * package is already on disk, then startUpgradeDevice writes firmware through CtrlCenter (30–80%)
 * and per-device install timers fill 80–100%. A one-second total timer polls device info and
 * compares reported versions with the new ones to end in success, error or timeout, while the
 * static MirrorPreferenceHelper.DEVICE_IS_UPGRADEING flag blocks back navigation until one of
 * those ends or the activity is destroyed.
 */
package com.galdalor.glasses.ui.upgrade.device;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.Observer;

import butterknife.BindView;
import butterknife.OnClick;

import com.galdalor.glasses.R;
import com.galdalor.glasses.base.BaseMvpActivity;
import com.galdalor.glasses.bean.AppUpgradeInfoBean;
import com.galdalor.glasses.bean.DeviceUpgradeInfoBean;
import com.galdalor.glasses.ui.main.MainActivity;
import com.galdalor.glasses.ui.upgrade.UpgradeContract;
import com.galdalor.glasses.ui.upgrade.UpgradePresenter;
import com.galdalor.glasses.utils.PreferenceHelper;
import com.galdalor.screenrecorder.bean.DeviceInfoLiveData;
import com.galdalor.screenrecorder.bean.MirrorStateLiveData;
import com.galdalor.screenrecorder.ctrl.CtrlCenter;
import com.galdalor.screenrecorder.ctrl.MirrorPreferenceHelper;
import com.galdalor.screenrecorder.ctrl.SGLog;
import com.galdalor.screenrecorder.msg.MsgProcessing;
import com.galdalor.screenrecorder.ui.PublicHintDialog;
import com.galdalor.screenrecorder.util.ToastUtil;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the UpgradeContract.View, so the presenter delivers its results through
 * getACBDeviceUpgradeInfo, getARDeviceUpgradeInfo, onFailure and onErrorMessage; most state below
 * is shared between the UI thread and java.util.Timer threads.
 */
public class DeviceUpgradeActivity extends BaseMvpActivity<UpgradePresenter> implements UpgradeContract.View {
    /** 升级的设备 **/
    public static final String UPGRADE_DEV_KEY = "upgradeDev";
    /**
     * The caller passes one of these two values under UPGRADE_DEV_KEY; initView matches them with
     * equals, and any other value leaves every panel hidden and queries no server.
     */
    public static final String UPGRADE_ACB = "upgradeACB";
    public static final String UPGRADE_AR = "upgradeAR";

    private Context context;
    private UpgradePresenter mPresenter;
    private CtrlCenter ctrlCenter;
    /**
     * Each bean stays null until the presenter returns a non-null result for that device, and
     * setMainView treats null as no upgrade available for it; startDownDeviceUpgradeFile uses the
     * ACB bean whenever it is set.
     */
    private DeviceUpgradeInfoBean acbDeviceUpgradeInfoBean, arDeviceUpgradeInfoBean;
    private DeviceUpgradeManage deviceUpgradeManage;
    private MsgProcessing msgProcessing;
    private String TAG = DeviceUpgradeActivity.class.getSimpleName();
    /** 界面控件 **/
    @BindView(R.id.get_web_loading_layout)
    LinearLayout loadingLayout;
    @BindView(R.id.iv_back)
    ImageView backImg;
    @BindView(R.id.device_ver_txt)
    TextView deviceVerTxt;
    @BindView(R.id.device_cur_ver_txt)
    TextView deviceCurTxt;
    @BindView(R.id.device_upgrade_btn)
    Button deviceUpgradeBtn;
    @BindView(R.id.device_know_btn)
    Button deviceKnowBtn;
    @BindView(R.id.devuce_upgrade_title)
    TextView upgradeTitleTxt;
    @BindView(R.id.device_retry_btn)
    Button deviceRetryBtn;
    @BindView(R.id.device_restore_btn)
    Button deviceRestoreBtn;
    @BindView(R.id.device_upgradeing_btn)
    Button deviceUpgradeingBtn;
    @BindView(R.id.device_upgradeing_layout)
    LinearLayout deviceUpgradeingLayout;
    @BindView(R.id.device_find_newver_layout)
    LinearLayout deviceFindNewverLayout;
    @BindView(R.id.device_down_fail_layout)
    LinearLayout deviceDownFailLayout;
    @BindView(R.id.device_restore_layout)
    LinearLayout deviceRestoreLayout;
    @BindView(R.id.device_restore_des_text)
    TextView deviceRestoreDesText;
    @BindView(R.id.device_know_layout)
    LinearLayout deviceKnowLayout;
    @BindView(R.id.device_upgrade_timeout_layout)
    LinearLayout deviceUpgradeTimeoutLayout;
    @BindView(R.id.device_progress_txt)
    TextView deviceProgressTxt;
    @BindView(R.id.know_dev_ver_txt)
    TextView knowDevVerTxt;
    @BindView(R.id.device_upgrade_bottom_layout)
    FrameLayout deviceUpgradeBottomLayout;

    /**
     * A vid or pid of zero means the id was not known; initView only queries the server when both
     * ids are above zero and the current version is non-empty.
     */
    private int devVid = 0;
    private int devPid = 0;
    private String curACBVer = "", newACBVer = "";
    private int arDevVid = 0;
    private int arDevPid = 0;
    private String curARVer = "", newARVer = "";

    /** 当前正在升级的设备 **/
    private String curUpgradeDevice = "";

    /**
     * In DFU mode the glasses version cannot be read, so glassesDfuModeVer stands in as the
     * current AR version and setMainView forces an AR upgrade.
     */
    private boolean isGlassesDfuMode = false;
    private String glassesDfuModeVer = "1";

    private Handler handler = new Handler();
    /** newACBVer的升级包是否下载完成 **/
    private boolean isDownloadedACBUpgradeFile = false;
    /** newARVer的升级包是否下载完成 **/
    private boolean isDownloadedARUpgradeFile = false;
    /** 需要升级的设备，true需要升级   false不需要升级 **/
    private boolean acbDeviceIsUpgrade = false, arDeviceIsUpgrade = false;
    /** 刷新进度 **/
    private int curProgress = 0;
    /** 安装超时 **/
    private int totalTimeout = 0;
    /**
     * Fires once a second; curTotalCount counts its ticks, and the upgrade is declared timed out
     * on the tick where curTotalCount equals totalTimeout.
     */
    private Timer installTotalTimer = null;
    /** 安装总倒计 **/
    private int curTotalCount = 0;

    /** acb boot升级超时 ：写数据120秒 **/
    private boolean acbDeviceInstallIsError = false;
    /**
     * Budget in seconds for writing and installing the ACB firmware; it is added to totalTimeout
     * and is also the denominator for install-phase progress.
     */
    private int acbDeviceUpgradeTimeout = 120;
    private Timer acbInstallTimer;
    /**
     * True between the start of a CtrlCenter write and its onComplete or onError; while it is set,
     * the total timer skips its checks.
     */
    private boolean acbIsWriteing = false;

    /** ar boot升级超时 ：dr1 60秒，dr2 240秒 **/
    private boolean arDeviceInstallIsError = false;
    /**
     * arDeviceUpgradeTimeout is chosen in startUpgradeDevice from the glasses board ID: 1 gives
     * 60, 2 gives 240, any other ID keeps its earlier value, which starts at 0.
     */
    private int ar1DeviceUpgradeTimeout = 60, ar2DeviceUpgradeTimeout = 240, arDeviceUpgradeTimeout = 0;
    private Timer arInstallTimer;
    private boolean arIsWriteing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Kept so startHintDialog can build its Intent from this activity.
        context = this;
        //保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_device_upgrade;
    }

    @Override
    public void initView() {
        // Decides for the rest of the screen whether the ACB or the AR branch runs.
        curUpgradeDevice = getIntent().getStringExtra(UPGRADE_DEV_KEY);
        mPresenter = new UpgradePresenter();
        mPresenter.attachView(this);
        deviceUpgradeManage = new DeviceUpgradeManage();
        ctrlCenter = CtrlCenter.getInstance();
        msgProcessing = MsgProcessing.getInstance();

        // All panels start hidden, so that only the one chosen below or in setMainView becomes
        // visible.
        deviceUpgradeBottomLayout.setVisibility(View.GONE);
        deviceFindNewverLayout.setVisibility(View.GONE);
        deviceUpgradeingLayout.setVisibility(View.GONE);
        deviceDownFailLayout.setVisibility(View.GONE);
        deviceRestoreLayout.setVisibility(View.GONE);
        deviceKnowLayout.setVisibility(View.GONE);
        deviceUpgradeTimeoutLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);

        // Snapshot of the ids and versions that the server query uses; setMainView later re-reads
        // the versions from the same live data.
        DeviceInfoLiveData deviceInfoLiveData = DeviceInfoLiveData.getInstance();
        devVid = deviceInfoLiveData.getDeviceVid();
        devPid = deviceInfoLiveData.getDevicePid();
        curACBVer = deviceInfoLiveData.getAcbDeviceVersion();

        arDevVid = deviceInfoLiveData.getArDevVid();
        arDevPid = deviceInfoLiveData.getArDevPid();
        curARVer = deviceInfoLiveData.getArDeviceVersion();

        // Must run before the AR branch, because it sets isGlassesDfuMode, which replaces an
        // unreadable AR version with glassesDfuModeVer.
        getIsGlassesDfuMode();

        if (curUpgradeDevice.equals(UPGRADE_ACB)) {
            upgradeTitleTxt.setText(getString(R.string.upgrade_acb_title_text));
            deviceRestoreDesText.setText(getString(R.string.again_restore_acb_msg_txt));
            // Without both ids and a version the server cannot be asked, so the done panel is
            // shown with a cannot-read-version message and only the know button, which just
            // finishes.
            if (devVid > 0 && devPid > 0 && !TextUtils.isEmpty(curACBVer)) {
                deviceCurTxt.setText(curACBVer);
                SGLog.msg(TAG + " getACBDeviceUpgradeInfo devVid: " + devVid + " ,devPid: " + devPid + " ,acbVer: " + curACBVer);
                loadingLayout.setVisibility(View.VISIBLE);
                // The loading layout stays up until getACBDeviceUpgradeInfo or onFailure hides it.
                mPresenter.getACBDeviceUpgradeInfo(devVid, devPid, curACBVer);
            } else {
                SGLog.msg(TAG + " not getACBDeviceUpgradeInfo devVid: " + devVid + " ,devPid: " + devPid + " ,acbVer: " + curACBVer);
                deviceKnowLayout.setVisibility(View.VISIBLE);
                deviceUpgradeBottomLayout.setVisibility(View.VISIBLE);
                deviceKnowBtn.setVisibility(View.VISIBLE);
                deviceUpgradeBtn.setVisibility(View.GONE);
                knowDevVerTxt.setText(getString(R.string.acb_not_get_ver));
            }

        } else if (curUpgradeDevice.equals(UPGRADE_AR)) {
            upgradeTitleTxt.setText(getString(R.string.upgrade_ar_title_text));
            deviceRestoreDesText.setText(getString(R.string.again_restore_ar_msg_txt));
            // Substituting the fixed version lets the check below pass in DFU mode, so the server
            // is queried with glassesDfuModeVer.
            if (isGlassesDfuMode) {
                curARVer = glassesDfuModeVer;
            }
            if (arDevVid > 0 && arDevPid > 0 && !TextUtils.isEmpty(curARVer)) {
                deviceCurTxt.setText(curARVer);
                SGLog.msg(TAG + " getARDeviceUpgradeInfo arDevVid: " + arDevVid + " ,arDevPid: " + arDevPid + " ,arVer: " + curARVer);
                loadingLayout.setVisibility(View.VISIBLE);
                mPresenter.getARDeviceUpgradeInfo(arDevVid, arDevPid, curARVer);
            } else {
                SGLog.msg(TAG + " not getARDeviceUpgradeInfo arDevVid: " + arDevVid + " ,arDevPid: " + arDevPid + " ,arVer: " + curARVer);
                deviceKnowLayout.setVisibility(View.VISIBLE);
                deviceUpgradeBottomLayout.setVisibility(View.VISIBLE);
                deviceKnowBtn.setVisibility(View.VISIBLE);
                deviceUpgradeBtn.setVisibility(View.GONE);
                knowDevVerTxt.setText(getString(R.string.ar_not_get_ver));
            }
        }

        // Runs on every device-info change while the activity is started. Nothing happens until
        // setMainView has filled newACBVer or newARVer; after that it refreshes the shared
        // MainActivity upgrade flags and the shown device version, which is how the version
        // reported after an install reaches the screen.
        DeviceInfoLiveData.getInstance().observe(this, new Observer<DeviceInfoLiveData>() {
            @Override
            public void onChanged(DeviceInfoLiveData deviceInfoLiveData) {
                if (!TextUtils.isEmpty(newACBVer)) {
                    String acbVer = deviceInfoLiveData.getAcbDeviceVersion();
                    if (!TextUtils.isEmpty(acbVer)) {
                        MainActivity.ACB_DEVICE_IS_UPGRADE = deviceIsNeedUpgrade(newACBVer, acbVer);
                    }
                    knowDevVerTxt.setText(acbVer);
                }
                if (!TextUtils.isEmpty(newARVer)) {
                    String arVer = deviceInfoLiveData.getArDeviceVersion();
                    if (!TextUtils.isEmpty(arVer)) {
                        MainActivity.AR_DEVICE_IS_UPGRADE = deviceIsNeedUpgrade(newARVer, arVer);
                    }
                    // DFU mode is re-read, since the glasses leave it once new firmware is
                    // running.
                    getIsGlassesDfuMode();
                    knowDevVerTxt.setText(arVer);
                }

            }
        });
    }

    /**
     * DFU mode only counts when the glasses also report a non-zero board ID; otherwise the flag is
     * cleared, so each call overwrites the earlier result.
     */
    private void getIsGlassesDfuMode(){
        boolean isDfuMode = DeviceInfoLiveData.getInstance().isGlassesDfuMode();
        int arBoardID = DeviceInfoLiveData.getInstance().getGlassesBoardID();
        if (isDfuMode && arBoardID != 0) {
            //在DFU模式无法获取版本号，使用默认写死的值
            isGlassesDfuMode = true;
        } else {
            isGlassesDfuMode = false;
        }
    }

    /**
     * Hides the spinner and always runs the version check, even for a null bean, so a null result
     * ends on the no-update panel instead of a stuck spinner.
     */
    @Override
    public void getACBDeviceUpgradeInfo(DeviceUpgradeInfoBean deviceUpgradeInfoBean) {
        loadingLayout.setVisibility(View.GONE);
        if (deviceUpgradeInfoBean != null) {
            SGLog.msg(TAG + "  getACBDeviceUpgradeInfo newVersion: " + deviceUpgradeInfoBean.getProductVersion() + ", url: " + deviceUpgradeInfoBean.getFileUrl());
            acbDeviceUpgradeInfoBean = deviceUpgradeInfoBean;
        }
        checkDeviceVersion();
    }

    @Override
    public void getARDeviceUpgradeInfo(DeviceUpgradeInfoBean deviceUpgradeInfoBean) {
        loadingLayout.setVisibility(View.GONE);
        if (deviceUpgradeInfoBean != null) {
            SGLog.msg(TAG + "  getARDeviceUpgradeInfo newVersion: " + deviceUpgradeInfoBean.getProductVersion() + ", url: " + deviceUpgradeInfoBean.getFileUrl());
            arDeviceUpgradeInfoBean = deviceUpgradeInfoBean;
        }
        checkDeviceVersion();
    }

    @Override
    public void onAppUpgradeInfo(AppUpgradeInfoBean appUpgradeInfoBean) {

    }

    /**
     * Returns false when either version is empty; otherwise the ordering of the two version
     * strings is decided by DeviceUpgradeManage.isNeedUpgradeDevice.
     */
    private boolean deviceIsNeedUpgrade(String newVersion, String curVersion) {
        if (!TextUtils.isEmpty(newVersion) && !TextUtils.isEmpty(curVersion)) {
            return DeviceUpgradeManage.isNeedUpgradeDevice(newVersion, curVersion);
        } else {
            return false;
        }
    }

    /**
     * A failed request shows a server-error toast, then, unless the activity is finishing, still
     * runs the version check with whatever beans were stored, which usually ends on the no-update
     * panel.
     */
    @Override
    public void onFailure(Throwable t) {
        super.onFailure(t);
        loadingLayout.setVisibility(View.GONE);
        t.printStackTrace();
        SGLog.msg(TAG + " :" + t.getLocalizedMessage());
        ToastUtil.getInstance().threadToastMyView(getString(R.string.server_exception));
        if (!isFinishing()) {
            checkDeviceVersion();
        }
    }

    /**
     * 检查设备是否需要升级
     */
    private void checkDeviceVersion() {
        // checkDeviceVersion only forwards here; both presenter callbacks and onFailure end in
        // this method.
        setMainView();
    }

    /**
     * Fills the new and current version labels from each stored bean, decides acbDeviceIsUpgrade
     * and arDeviceIsUpgrade, and primes the downloaded flags through checkDeviceUpgradePackage so
     * that setUpgradeView can skip a download. Since only the requested device is queried, at most
     * one bean is normally set.
     */
    private void setMainView() {
        SGLog.msg(TAG+" setMainView.........");
        DeviceInfoLiveData deviceInfoLiveData = DeviceInfoLiveData.getInstance();
        if (acbDeviceUpgradeInfoBean != null) {
            newACBVer = acbDeviceUpgradeInfoBean.getProductVersion();
            // Re-read instead of using the initView snapshot, so a version that changed while the
            // request was running is compared.
            curACBVer = deviceInfoLiveData.getAcbDeviceVersion();

            knowDevVerTxt.setText(curACBVer);
            deviceVerTxt.setText(newACBVer);
            acbDeviceIsUpgrade = deviceIsNeedUpgrade(newACBVer, curACBVer);
            checkDeviceUpgradePackage();
        } else {
            acbDeviceIsUpgrade = false;
            SGLog.msg("acbDeviceUpgradeInfoBean is null....");
        }

        if (arDeviceUpgradeInfoBean != null) {
            newARVer = arDeviceUpgradeInfoBean.getProductVersion();
            // DFU mode forces an AR upgrade whatever the comparison would say, since the real
            // version is unknown.
            if (isGlassesDfuMode) {
                curARVer = glassesDfuModeVer;
                arDeviceIsUpgrade = true;
            } else {
                curARVer = deviceInfoLiveData.getArDeviceVersion();
                arDeviceIsUpgrade = deviceIsNeedUpgrade(newARVer, curARVer);
            }
            knowDevVerTxt.setText(curARVer);
            deviceVerTxt.setText(newARVer);
            checkDeviceUpgradePackage();
        } else {
            arDeviceIsUpgrade = false;
            SGLog.msg("arDeviceUpgradeInfoBean is null....");
        }

        // Panel choice in order: no upgrade needed gives the know panel; otherwise DFU mode gives
        // the restore panel and button; otherwise the new-version panel and upgrade button. For
        // example, DFU mode with an AR bean sets arDeviceIsUpgrade to true, so it reaches the
        // restore branch.
        if (!acbDeviceIsUpgrade && !arDeviceIsUpgrade) {
            deviceKnowLayout.setVisibility(View.VISIBLE);
            deviceUpgradeBottomLayout.setVisibility(View.VISIBLE);
            deviceKnowBtn.setVisibility(View.VISIBLE);
            deviceUpgradeBtn.setVisibility(View.GONE);
        } else if (isGlassesDfuMode) {
            deviceRestoreLayout.setVisibility(View.VISIBLE);
            deviceUpgradeBottomLayout.setVisibility(View.VISIBLE);
            deviceUpgradeBtn.setVisibility(View.GONE);
            deviceRestoreBtn.setVisibility(View.VISIBLE);
        } else {
            deviceFindNewverLayout.setVisibility(View.VISIBLE);
            deviceUpgradeBottomLayout.setVisibility(View.VISIBLE);
            deviceUpgradeBtn.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Presenter error messages are only logged; the screen state is left unchanged.
     */
    @Override
    public void onErrorMessage(String errorMsg) {
        SGLog.msg(TAG + "  onErrorMessage : " + errorMsg);
    }

    @OnClick({R.id.device_know_btn, R.id.device_restore_btn, R.id.device_retry_btn, R.id.device_upgrade_btn, R.id.iv_back})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                // The back arrow is ignored while firmware is being written, matching the back-key
                // handling in onKeyDown.
                if (!MirrorPreferenceHelper.DEVICE_IS_UPGRADEING) {
                    finish();
                }
                break;
            case R.id.device_know_btn:
                finish();
                break;
            case R.id.device_retry_btn:
            case R.id.device_restore_btn:
            case R.id.device_upgrade_btn:
                // Retry, restore and upgrade share one path: both devices must be in the connected
                // state and the battery must not be low, then the panel that held the clicked
                // button is hidden and setUpgradeView starts over.
                if (MirrorStateLiveData.getInstance().getValue().intValue() == MirrorStateLiveData.DEVICE_ACB_AND_AR_CONNECT) {
                    if (isLowBattery()) {
                        return;
                    }
                    if (view.getId() == R.id.device_upgrade_btn) {
                        deviceUpgradeBtn.setVisibility(View.GONE);
                        deviceFindNewverLayout.setVisibility(View.GONE);
                    } else if (view.getId() == R.id.device_retry_btn) {
                        deviceRetryBtn.setVisibility(View.GONE);
                        deviceDownFailLayout.setVisibility(View.GONE);
                    } else if (view.getId() == R.id.device_restore_btn) {
                        deviceRestoreLayout.setVisibility(View.GONE);
                        deviceRestoreBtn.setVisibility(View.GONE);
                    }
                    setUpgradeView();
                } else {
                    ToastUtil.getInstance().showToast(getString(R.string.please_connect_device_hint));
                }
                break;
        }
    }

    /**
     * Battery levels 1 and 2 count as low only when the device is not charging; a hint dialog
     * opens and true makes onClick abandon the upgrade.
     */
    private boolean isLowBattery() {
        int batteryLevel = DeviceInfoLiveData.getInstance().getBatteryLevel();
        boolean isOnCharge = DeviceInfoLiveData.getInstance().isOnCharge();
        if ((batteryLevel == 1 || batteryLevel == 2) && !isOnCharge) {
            String hintMsg = getString(R.string.low_battery_hint_txt);
            startHintDialog(hintMsg);
            return true;
        }
        return false;
    }

    private void startHintDialog(String hintMsg) {
        Intent intent = new Intent(context, PublicHintDialog.class);
        intent.putExtra(PublicHintDialog.KEY_HINT_MSG, hintMsg);
        startActivity(intent);
    }

    /**
     * 设置升级的界面
     */
    private void setUpgradeView() {
        deviceUpgradeingLayout.setVisibility(View.VISIBLE);
        deviceUpgradeingBtn.setVisibility(View.VISIBLE);
        curProgress = 0;
        setProgressTxt(curProgress);
        //先下载升级包，0~30%
        if (arDeviceIsUpgrade) {
            if (!isDownloadedARUpgradeFile) {
                startDownDeviceUpgradeFile();
            } else {
                curProgress = 30;
                setProgressTxt(curProgress);
                startUpgradeDevice();
            }
        }
        if (acbDeviceIsUpgrade) {
            if (!isDownloadedACBUpgradeFile) {
                startDownDeviceUpgradeFile();
            } else {
                curProgress = 30;
                setProgressTxt(curProgress);
                startUpgradeDevice();
            }
        }
    }


    /**
     * Posted to the UI thread because download, write and timer callbacks call it from background
     * threads.
     */
    private void setProgressTxt(final int progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                deviceProgressTxt.setText(progress + "%");
            }
        });
    }

    /**
     * 开始下载升级包
     */
    private void startDownDeviceUpgradeFile() {
        // The ACB bean is used whenever it is set, else the AR bean; fileType 1 is ACB and 2 is
        // AR, the same codes passed to isExistsUpgradeFile.
        DeviceUpgradeInfoBean downUpgradeBean = null;
        int upDevVid = 0, updevPid = 0, fileType = 0;
        String upcurApkVer = "";
        if (acbDeviceUpgradeInfoBean != null) {
            downUpgradeBean = acbDeviceUpgradeInfoBean;
            upDevVid = devVid;
            updevPid = devPid;
            upcurApkVer = curACBVer;
            fileType = 1;
        } else if (arDeviceUpgradeInfoBean != null) {
            downUpgradeBean = arDeviceUpgradeInfoBean;
            upDevVid = arDevVid;
            updevPid = arDevPid;
            upcurApkVer = curARVer;
            fileType = 2;
        }

        deviceUpgradeManage.downloadNewDeviceUpdatePackage(downUpgradeBean, upDevVid, updevPid, upcurApkVer, new DeviceUpgradeManage.DownloadUpgradePackageListener() {
            @Override
            public void onProgress(final int progress) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Scales download percent into the first 30% of the bar with integer math,
                        // for example 50 gives 50*30/100 = 15.
                        curProgress = progress * 30 / 100;
                        setProgressTxt(curProgress);
                    }
                });
            }

            @Override
            public void onError() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showRetryDownloadView();
                    }
                });
            }

            @Override
            public void onComplete(String apkPath) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        curProgress = 30;
                        setProgressTxt(curProgress);
                        // The file is verified again before writing, so a download that left no
                        // usable file does not start a write.
                        checkUpgradeFileIsDownloaded();
                    }
                });
            }
        }, fileType);
    }

    /**
     * A failed download shows the retry panel; the retry button leads back through onClick to
     * setUpgradeView.
     */
    private void showRetryDownloadView() {
        deviceDownFailLayout.setVisibility(View.VISIBLE);
        deviceUpgradeingLayout.setVisibility(View.GONE);
        deviceUpgradeingBtn.setVisibility(View.GONE);
        deviceRetryBtn.setVisibility(View.VISIBLE);
    }

    /**
     * 检查升级文件是否下载完成
     */
    private void checkUpgradeFileIsDownloaded() {
        // Each device that needs an upgrade re-runs the package check, and writing starts only
        // once its downloaded flag comes back true.
        if (acbDeviceIsUpgrade) {
            checkDeviceUpgradePackage();
            if (isDownloadedACBUpgradeFile) {
                startUpgradeDevice();
            }
        }
        if (arDeviceIsUpgrade) {
            checkDeviceUpgradePackage();
            if (isDownloadedARUpgradeFile) {
                startUpgradeDevice();
            }
        }
    }

    /**
     * 检查设备升级包是否下载了
     */
    private void checkDeviceUpgradePackage() {
        // A package counts as downloaded only when DeviceUpgradeManage both records it as
        // downloaded for this bean and finds the file for these ids, the new version and the type
        // code; recorded but missing shows an error toast, and the cleared flag makes the next
        // attempt download again.
        if (acbDeviceUpgradeInfoBean != null) {
            boolean acbIsDeviceDownload = deviceUpgradeManage.isDownloadedDeviceUpgradePackage(acbDeviceUpgradeInfoBean, devVid, devPid);
            boolean acbUpgradeFileIsExists = deviceUpgradeManage.isExistsUpgradeFile(devVid, devPid, newACBVer, 1);
            if (acbIsDeviceDownload && acbUpgradeFileIsExists) {
                isDownloadedACBUpgradeFile = true;
            } else {
                if (acbIsDeviceDownload && !acbUpgradeFileIsExists) {
                    ToastUtil.getInstance().showToast(getString(R.string.acb_device_upgrade_package_error));
                }
                isDownloadedACBUpgradeFile = false;
            }
            SGLog.msg("acbDeviceIsUpgrade : " + acbDeviceIsUpgrade + ", isDownloadedACBUpgradeFile: " + isDownloadedACBUpgradeFile
                    + ", isDeviceDownload: " + acbIsDeviceDownload + ", acbUpgradeFileIsExists: " + acbUpgradeFileIsExists);
        }

        if (arDeviceUpgradeInfoBean != null) {
            boolean arIsDeviceDownload = deviceUpgradeManage.isDownloadedDeviceUpgradePackage(arDeviceUpgradeInfoBean, arDevVid, arDevPid);
            boolean arUpgradeFileIsExists = deviceUpgradeManage.isExistsUpgradeFile(arDevVid, arDevPid, newARVer, 2);
            if (arIsDeviceDownload && arUpgradeFileIsExists) {
                isDownloadedARUpgradeFile = true;
            } else {
                if (arIsDeviceDownload && !arUpgradeFileIsExists) {
                    ToastUtil.getInstance().showToast(getString(R.string.ar_device_upgrade_package_error));
                }
                isDownloadedARUpgradeFile = false;
            }
            SGLog.msg("arDeviceIsUpgrade : " + arDeviceIsUpgrade + ", isDownloadedARUpgradeFile: " + isDownloadedARUpgradeFile
                    + ", isDeviceDownload: " + arIsDeviceDownload + ", arUpgradeFileIsExists: " + arUpgradeFileIsExists);
        }
    }

    /**
     * 开始写数据到设备进行升级
     */
    private void startUpgradeDevice() {
        // Set before any write starts so the back arrow and back key are blocked; installSuccess,
        // installTimeout, showInstallError and onDestroy clear it.
        MirrorPreferenceHelper.DEVICE_IS_UPGRADEING = true;
        if (arDeviceIsUpgrade) {
            // The AR budget depends on the board: for example board 2 adds 240 s, and if ACB is
            // also upgraded 120 s more, giving totalTimeout 360. totalTimeout is only ever added
            // to and never reset here.
            int arBoardID = DeviceInfoLiveData.getInstance().getGlassesBoardID();
            if (arBoardID == 1) {
                arDeviceUpgradeTimeout = ar1DeviceUpgradeTimeout;
            } else if (arBoardID == 2) {
                arDeviceUpgradeTimeout = ar2DeviceUpgradeTimeout;
            }
            totalTimeout = totalTimeout + arDeviceUpgradeTimeout;
            startUpgradeARDevice();
        }
        if (acbDeviceIsUpgrade) {
            totalTimeout = totalTimeout + acbDeviceUpgradeTimeout;
            startUpgradeACBDevice();
        }
        // Started after both writes have begun, so one total timer watches every device being
        // upgraded.
        startInstallTotalTimer();
    }

    /**
     * Any earlier total timer is cancelled first, so only one counts ticks.
     */
    private void startInstallTotalTimer() {
        cancelInstallTotalTimer();
        installTotalTimer = new Timer();
        installTotalTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Success flags are recomputed from scratch on each tick.
                boolean acbIsUpgradeSuccess = false, arIsUpgradeSuccess = false;
                // Counts before the writing check, so time spent writing uses up the total budget.
                curTotalCount++;
                /** 正在写数据 **/
                if (acbIsWriteing || arIsWriteing) {
                    // No polling or success check while either device is being written; the write
                    // callbacks clear the writing flags.
                    return;
                }
                /** 没有安装错误 **/
                if (!acbDeviceInstallIsError && !arDeviceInstallIsError) {
                    /**查看状态 **/
                    getDeviceInfo();

                    /** 升级完成 **/
                    if (acbDeviceIsUpgrade) {
                        // Success means the device now reports exactly newACBVer; getDeviceInfo
                        // only sends a request, so the answer is usually seen on a later tick.
                        acbIsUpgradeSuccess = checkACBInstallIsSuccess();
                    }
                    if (arDeviceIsUpgrade) {
                        arIsUpgradeSuccess = checkARInstallIsSuccess();
                    }

                    /** 两设备都升级完成 **/
                    if (acbDeviceIsUpgrade && arDeviceIsUpgrade) {
                        // When both devices are upgraded, both must report their new versions;
                        // otherwise only the device being upgraded has to.
                        if (acbIsUpgradeSuccess && arIsUpgradeSuccess) {
                            SGLog.msg(TAG + " ACB and AR upgrade success........");
                            installSuccess();
                        }
                    } else if (acbDeviceIsUpgrade && !arDeviceIsUpgrade) {
                        if (acbIsUpgradeSuccess) {
                            SGLog.msg(TAG + " acb upgrade success........");
                            installSuccess();
                        }
                    } else if (!acbDeviceIsUpgrade && arDeviceIsUpgrade) {
                        if (arIsUpgradeSuccess) {
                            SGLog.msg(TAG + " ar upgrade success........");
                            installSuccess();
                        }
                    }

                    /** 安装超时 **/
                    if (curTotalCount == totalTimeout) {
                        // Checked on every error-free tick; when curTotalCount reaches
                        // totalTimeout without success, the timeout panel is shown.
                        SGLog.msg(TAG + " upgrade timeout........acbDeviceIsUpgrade:" + acbDeviceIsUpgrade + ",acbIsUpgradeSuccess:" +
                                acbIsUpgradeSuccess + ",arDeviceIsUpgrade:" + arDeviceIsUpgrade + ",arIsUpgradeSuccess:" + arIsUpgradeSuccess);
                        installTimeout();
                    }
                }
                /** 两设备都升级失败 **/
                else if (acbDeviceInstallIsError && arDeviceInstallIsError) {
                    // Both writes failed, so the restore panel is shown at once.
                    SGLog.msg(TAG + " acb and ar upgrade error........");
                    showInstallError();
                } else {
                    // One device failed and the other was not being upgraded, so the error is
                    // final; if the other is still upgrading, the error panel waits for the
                    // timeout tick below.
                    if (acbDeviceInstallIsError && !arDeviceIsUpgrade) {
                        SGLog.msg(TAG + " acb upgrade error........");
                        showInstallError();
                    } else if (arDeviceInstallIsError && !acbDeviceIsUpgrade) {
                        SGLog.msg(TAG + " AR upgrade error........");
                        showInstallError();
                    }
                    /** 安装超时 **/
                    if (curTotalCount == totalTimeout) {
                        SGLog.msg(TAG + " upgrade error timeout........arDeviceInstallIsError:" + arDeviceInstallIsError
                                + ",acbDeviceInstallIsError:" + acbDeviceInstallIsError);
                        showInstallError();
                    }
                }
            }
        }, 0, 1000);
    }

    /**
     * Asks the device for fresh info only while both devices are connected; the reply arrives
     * through DeviceInfoLiveData, where the success checks read it.
     */
    private void getDeviceInfo() {
        Integer state = MirrorStateLiveData.getInstance().getValue();
        if (state != null && state.intValue() == MirrorStateLiveData.DEVICE_ACB_AND_AR_CONNECT) {
            msgProcessing.getDeviceInfo();
        }
    }

    /**
     * An empty reported version counts as not yet done; otherwise the strings must be equal, so
     * "1.2" and "1.2.0" differ.
     */
    private boolean checkACBInstallIsSuccess() {
        String acbVer = DeviceInfoLiveData.getInstance().getAcbDeviceVersion();
        boolean acbIsUpgradeSuccess = false;
        if (!TextUtils.isEmpty(acbVer)) {
            if (acbVer.equals(newACBVer)) {
                acbIsUpgradeSuccess = true;
            } else {
                acbIsUpgradeSuccess = false;
            }
        }
        return acbIsUpgradeSuccess;
    }

    private boolean checkARInstallIsSuccess() {
        String arVer = DeviceInfoLiveData.getInstance().getArDeviceVersion();
        boolean arIsUpgradeSuccess = false;
        if (!TextUtils.isEmpty(arVer)) {
            if (arVer.equals(newARVer)) {
                arIsUpgradeSuccess = true;
            } else {
                arIsUpgradeSuccess = false;
            }
        }
        return arIsUpgradeSuccess;
    }

    /**
     * Each ending clears the upgrading flag and stops every timer from the calling thread, then
     * changes panels on the UI thread, since it is usually called from the total timer thread.
     */
    private void showInstallError() {
        MirrorPreferenceHelper.DEVICE_IS_UPGRADEING = false;
        cancelAllInstallTimer();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                deviceUpgradeingLayout.setVisibility(View.GONE);
                deviceUpgradeingBtn.setVisibility(View.GONE);
                deviceRestoreLayout.setVisibility(View.VISIBLE);
                deviceRestoreBtn.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Success replaces the progress panel with the know panel, whose button finishes the activity.
     */
    private void installSuccess() {
        MirrorPreferenceHelper.DEVICE_IS_UPGRADEING = false;
        cancelAllInstallTimer();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                deviceUpgradeingLayout.setVisibility(View.GONE);
                deviceUpgradeingBtn.setVisibility(View.GONE);
                deviceKnowLayout.setVisibility(View.VISIBLE);
                deviceKnowBtn.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Timeout shows the timeout panel along with the know button, so the user can only leave the
     * screen.
     */
    private void installTimeout() {
        MirrorPreferenceHelper.DEVICE_IS_UPGRADEING = false;
        cancelAllInstallTimer();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                deviceUpgradeingLayout.setVisibility(View.GONE);
                deviceUpgradeingBtn.setVisibility(View.GONE);
                deviceUpgradeTimeoutLayout.setVisibility(View.VISIBLE);
                deviceKnowBtn.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Device install timers are cancelled only for devices marked for upgrade; the total timer is
     * always cancelled.
     */
    private void cancelAllInstallTimer() {
        if (acbDeviceIsUpgrade) cancelACBInstallTimer();
        if (arDeviceIsUpgrade) cancelARInstallTimer();
        cancelInstallTotalTimer();
    }

    /**
     * A cancelled java.util.Timer cannot schedule again, so the field is nulled and every start
     * builds a new Timer.
     */
    private void cancelInstallTotalTimer() {
        if (installTotalTimer != null) {
            installTotalTimer.cancel();
            installTotalTimer.purge();
            installTotalTimer = null;
        }
    }

    private void startUpgradeACBDevice() {
        acbDeviceInstallIsError = false;
        // The path comes from the same PreferenceHelper naming used for downloads, keyed by vid,
        // pid and the new version.
        String filePath = PreferenceHelper.getDownloadFileName(devVid, devPid, newACBVer);
        final long startTime = System.currentTimeMillis();
        acbIsWriteing = true;
        ctrlCenter.startUpgradeACBDevice(filePath, new CtrlCenter.WriteFirmwareToDeviceInterface() {
            @Override
            public void onProgress(float current, float count) {
                // The long division happens before the float conversion, so use is whole seconds.
                float use = (System.currentTimeMillis() - startTime)/1000L;
                float pres = current / count;
                // Write progress fills 30–80%, for example half written gives 30 + 25 = 55.
                curProgress = 30 + (int) (pres * 50);
                setProgressTxt(curProgress);
                SGLog.msg("ACB show upgrade progress " + curProgress + ",write pres: " + pres + ",usetime: " + use);
            }

            @Override
            public void onError() {
                // Clearing the writing flag lets the total timer resume and find the error flag on
                // its next tick.
                acbIsWriteing = false;
                acbDeviceInstallIsError = true;
            }

            @Override
            public void onComplete() {
                acbIsWriteing = false;
                //写入完成
                int writeTime = (int) ((System.currentTimeMillis() - startTime)/1000L);
                int writeTimeout = acbDeviceUpgradeTimeout - writeTime;
                // When writing took longer than the budget, the install wait becomes 30 s, and if
                // the total timer is in its last 30 ticks or past them, totalTimeout is pushed
                // back. For example, curTotalCount 130 and totalTimeout 120 give overTime 10 and a
                // new totalTimeout of 160; curTotalCount 100 and totalTimeout 120 give 150.
                if(writeTimeout < 0){
                    SGLog.msg("ACB write timeout  writeTime:"+writeTime+",acbDeviceUpgradeTimeout:"+acbDeviceUpgradeTimeout+",writeTimeout:"+writeTimeout);
                    writeTimeout = 30;
                    if(curTotalCount > totalTimeout - 30){
                        int overTime = curTotalCount - totalTimeout;
                        if(overTime >= 0){
                            totalTimeout += overTime + 30 + 10;
                        }else{
                            totalTimeout += 30;
                        }
                    }
                }
                // Writing ends at 80%; the install timer fills the rest.
                curProgress = 30 + 50;
                setProgressTxt(curProgress);
                SGLog.msg("ACB write time: " + writeTime + ", remaining time: " + writeTimeout);
                //剩余时间作为设备安装系统时间
                startACBDeviceInstallTimer(startTime, writeTimeout);

            }
        });
    }

    /**
     * Fills 80–100% by time since the write started over the ACB budget, for example 60 s of 120
     * gives 80 + 10 = 90. It stops on success, setting 100%, or after writeTimeout ticks; the end
     * result is decided only by the total timer.
     */
    private void startACBDeviceInstallTimer(final long startTime, final int writeTimeout) {
        SGLog.msg("startACBDeviceInstallTimer....");
        cancelACBInstallTimer();
        acbInstallTimer = new Timer();
        acbInstallTimer.schedule(new TimerTask() {
            int count = 0;

            @Override
            public void run() {
                count++;
                float use = (System.currentTimeMillis() - startTime)/1000L;
                float pres = use / acbDeviceUpgradeTimeout;
                curProgress = 30 + 50 + (int) (pres * 20);
                setProgressTxt(curProgress);
                SGLog.msg("ACB show upgrade progress " + curProgress  + ",usetime: " + use + ",timePres: " + pres);

                // The same version check as the total timer; hitting it here only ends this
                // progress timer and shows 100%.
                if (checkACBInstallIsSuccess()) {
                    cancelACBInstallTimer();
                    curProgress = 100;
                    setProgressTxt(curProgress);
                }
                // After writeTimeout ticks this timer stops and progress stays where it was, while
                // the total timer keeps going until success or timeout.
                if (count == writeTimeout) {
                    cancelACBInstallTimer();
                }
            }
        }, 0, 1000);
    }

    private void cancelACBInstallTimer() {
        if (acbInstallTimer != null) {
            acbInstallTimer.cancel();
            acbInstallTimer.purge();
            acbInstallTimer = null;
        }
    }

    /**
     * Mirrors startUpgradeACBDevice with the AR ids, new version and board-dependent budget; with
     * the default budget of 0, any write time makes writeTimeout negative and takes the 30 s
     * branch.
     */
    private void startUpgradeARDevice() {
        arDeviceInstallIsError = false;
        String filePath = PreferenceHelper.getDownloadFileName(arDevVid, arDevPid, newARVer);
        final long startTime = System.currentTimeMillis();
        arIsWriteing = true;
        ctrlCenter.startUpgradeARDevice(filePath, new CtrlCenter.WriteFirmwareToDeviceInterface() {
            @Override
            public void onProgress(float current, float count) {
                float use = (System.currentTimeMillis() - startTime)/1000L;
                float pres = current / count;
                curProgress = 30 + (int) (pres*50);
                setProgressTxt(curProgress);
                SGLog.msg("AR show upgrade write pres: " + pres + ",usetime: " + use+",curProgress: "+curProgress);
            }

            @Override
            public void onError() {
                arIsWriteing = false;
                arDeviceInstallIsError = true;
            }

            @Override
            public void onComplete() {
                arIsWriteing = false;
                int writeTime = (int) ((System.currentTimeMillis() - startTime)/1000L);
                // For example board 1 (60 s) and a 45 s write leave a 15 s install wait.
                int writeTimeout = arDeviceUpgradeTimeout - writeTime;
                if(writeTimeout < 0){
                    SGLog.msg("AR write timeout  writeTime:"+writeTime+",arDeviceUpgradeTimeout:"+arDeviceUpgradeTimeout+",writeTimeout:"+writeTimeout);
                    writeTimeout = 30;
                    if(curTotalCount > totalTimeout - 30){
                        int overTime = curTotalCount - totalTimeout;
                        if(overTime >= 0){
                            totalTimeout += overTime + 30 + 10;
                        }else{
                            totalTimeout += 30;
                        }
                    }
                }
                curProgress = 30 + 50;
                setProgressTxt(curProgress);
                SGLog.msg("AR write time: " + writeTime + ", remaining time: " + writeTimeout);
                //剩余时间作为设备安装系统时间
                startARDeviceInstallTimer(startTime, writeTimeout);

            }
        });
    }


    /**
     * Same progress scheme as the ACB install timer, with the time ratio taken over
     * arDeviceUpgradeTimeout.
     */
    private void startARDeviceInstallTimer(final long startTime, final int writeTimeout) {
        SGLog.msg("startARDeviceInstallTimer....");
        cancelARInstallTimer();
        arInstallTimer = new Timer();
        arInstallTimer.schedule(new TimerTask() {
            int count = 0;

            @Override
            public void run() {
                count++;
                float use = (System.currentTimeMillis() - startTime)/1000L;
                float pres = use / arDeviceUpgradeTimeout;
                curProgress = 30 + 50 + (int) (pres * 20);
                setProgressTxt(curProgress);
                SGLog.msg("rx show upgrade progress " + curProgress  + ",usetime: " + use + ",timePres: " + pres);

                if (checkARInstallIsSuccess()) {
                    cancelARInstallTimer();
                    curProgress = 100;
                    setProgressTxt(curProgress);
                }
                if (count == writeTimeout) {
                    cancelARInstallTimer();
                }
            }
        }, 0, 1000);
    }

    private void cancelARInstallTimer() {
        if (arInstallTimer != null) {
            arInstallTimer.cancel();
            arInstallTimer.purge();
            arInstallTimer = null;
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true while upgrading swallows the back key; otherwise back goes on as usual.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return MirrorPreferenceHelper.DEVICE_IS_UPGRADEING || super.onKeyDown(keyCode, event);
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * The lifecycle hooks below only log, except onDestroy.
     */
    @Override
    protected void onResume() {
        super.onResume();
        SGLog.msg(TAG+", onResume....");
    }
    @Override
    protected void onPause() {
        super.onPause();
        SGLog.msg(TAG+", onPause......................");
    }

    @Override
    protected void onStop() {
        super.onStop();
        SGLog.msg(TAG+", onStop.................");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SGLog.msg(TAG+", onDestroy...............");
        // Stops every timer this screen started and clears the shared upgrading flag, so it does
        // not stay set after the screen is gone.
        cancelAllInstallTimer();
        MirrorPreferenceHelper.DEVICE_IS_UPGRADEING = false;
    }
}
