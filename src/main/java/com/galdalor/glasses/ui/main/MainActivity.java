/*
 * The main screen of the glasses app: it requests permissions, watches battery, mirror-state and
 * device-Bluetooth broadcasts, and shows connection state, firmware versions and upgrade red dots.
 * Mirror-state broadcasts drive setDevStateView. When both ACB and AR are connected,
 * changeDeviceInfo asks the presenter for firmware upgrade info, and the presenter's callbacks set
 * the static upgrade flags and red dots. Bluetooth broadcasts drive a small audio-link state
 * machine held in isAudioBTConnecting and curAudioBluetoothState. Screen-capture prompts are
 * guarded by isOpenRequestProjection and end in onActivityResult, which starts
 * ScreenRecordService. onDestroy unregisters every receiver and clears the shared device and
 * Bluetooth state.
 */
package com.galdalor.glasses.ui.main;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import butterknife.BindView;
import butterknife.OnClick;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.galdalor.glasses.MainApplication;
import com.galdalor.glasses.R;
import com.galdalor.glasses.base.BaseMvpActivity;
import com.galdalor.glasses.bean.AppUpgradeInfoBean;
import com.galdalor.glasses.bean.DeviceUpgradeInfoBean;
import com.galdalor.glasses.log.UploadLogManage;
import com.galdalor.glasses.ui.miraset.MirrorErrorSetActivity;
import com.galdalor.glasses.ui.receiver.BatteryStatusReceiver;
import com.galdalor.glasses.ui.upgrade.UpgradeContract;
import com.galdalor.glasses.ui.upgrade.UpgradePresenter;
import com.galdalor.glasses.ui.upgrade.app.AppUpgradeManage;
import com.galdalor.glasses.ui.upgrade.device.DeviceUpgradeActivity;
import com.galdalor.glasses.ui.upgrade.device.DeviceUpgradeManage;
import com.galdalor.glasses.viewmodels.DeviceInfoViewModel;
import com.galdalor.screenrecorder.bean.DeviceBlueLiveData;
import com.galdalor.screenrecorder.bean.DeviceInfoLiveData;
import com.galdalor.screenrecorder.bean.MirrorStateLiveData;
import com.galdalor.screenrecorder.ble.BlueAudioManager;
import com.galdalor.screenrecorder.ctrl.CtrlCenter;
import com.galdalor.screenrecorder.ctrl.MirrorPreferenceHelper;
import com.galdalor.screenrecorder.ctrl.SGLog;
import com.galdalor.screenrecorder.msg.MsgProcessing;
import com.galdalor.screenrecorder.service.ScreenRecordService;
import com.galdalor.screenrecorder.ui.LogoWindow;
import com.galdalor.screenrecorder.ui.PublicHintDialog;
import com.galdalor.screenrecorder.util.DisplayUtils;
import com.galdalor.screenrecorder.util.ToastUtil;
import com.galdalor.screenrecorder.util.Utils;

import java.util.List;

public class MainActivity extends BaseMvpActivity<UpgradePresenter> implements UpgradeContract.View{
    /**
     * Request code used by both screen-capture prompt paths; onActivityResult starts the recorder
     * only when the result carries this code.
     */
    private static final int REQUEST_MEDIA_CODE = 101;
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Counts capture prompts raised by requestProjection. It is reset to 0 in setMirrorConfig and
     * on a full disconnect in setDevStateView, so each new connection session again gets up to two
     * prompts.
     */
    private int requestMediaCount  = 0;
    private MediaProjectionManager mMediaProjectionManager;
    private CtrlCenter ctrlCenter;
    private MirrorStateReceiver mirrorStateReceiver;
    private BlueAudioManager blueAudioManager;
    /**
     * True once the audio Bluetooth link has been seen connected after a link attempt;
     * DeviceBlueStateReceiver drops it back to false as soon as a broadcast reports the link down.
     */
    private boolean curAudioBluetoothState = false;
    /**
     * True between createBlueLink and either a connected report or a timeout; while it is set,
     * later broadcasts do not start a second link attempt.
     */
    private boolean isAudioBTConnecting = false;
    @BindView(R.id.main_device_state_txt) TextView deviceStateTxt;
    @BindView(R.id.main_blue_state_img) ImageView blueStateImg;
    @BindView(R.id.main_app_ver_txt) TextView appVerTxt;
    @BindView(R.id.main_device_state_img) ImageView deviceStateImg;
    @BindView(R.id.mian_acb_ver_txt) TextView acbVerTxt;
    @BindView(R.id.mian_ar_ver_txt) TextView arVerTxt;
    @BindView(R.id.mian_acb_newver_layout) LinearLayout acbNewVerLayout;
    @BindView(R.id.mian_ar_newver_layout) LinearLayout arNewVerLayout;
    @BindView(R.id.mian_acb_desc_text) TextView acbDescTxt;
    @BindView(R.id.mian_ar_desc_text) TextView arDescTxt;
    @BindView(R.id.main_device_connect_hint_txt) TextView deviceConnectHintTxt;
    @BindView(R.id.mian_ar_red_img) ImageView mianArRedImg;
    @BindView(R.id.main_acb_red_img) ImageView mainAcbRedImg;
    @BindView(R.id.main_logo_view) View mianLogoView;
    @BindView(R.id.mian_acb_upgrade_layout) RelativeLayout acbUpgradeLayout;
    @BindView(R.id.mian_ar_upgrade_layout) RelativeLayout arUpgradeLayout;
    @BindView(R.id.mian_set_layout) RelativeLayout setLayout;
    private UpgradePresenter mPresenter;
    /**
     * Latest server answers. A null response leaves the stored bean in place, and clearDeviceInfo
     * does not reset these beans.
     */
    private AppUpgradeInfoBean.AppInfoBean mAppInfoBean;
    private DeviceUpgradeInfoBean acbDeviceUpgradeInfoBean;
    private DeviceUpgradeInfoBean arDeviceUpgradeInfoBean;
    private AppUpgradeManage appUpgradeManage;
    /**
     * Public static and volatile so other screens and threads can read the current upgrade state;
     * the set…RedRoundView methods recompute them from scratch on every call.
     */
    public static volatile boolean ACB_DEVICE_IS_UPGRADE = false;
    public static volatile boolean AR_DEVICE_IS_UPGRADE = false;
    public static volatile boolean APP_IS_UPGRADE = false;
    private DeviceBlueStateReceiver deviceBlueStateReceiver;
    private Context context;
    private DeviceInfoViewModel deviceInfoViewModel;
    private MsgProcessing msgProcessing;
    /**
     * Requested together in a single XXPermissions call; onGranted reports all=true only when
     * every entry here is granted.
     */
    public static String [] Permissions = new String []{
            Manifest.permission.SYSTEM_ALERT_WINDOW,
            "android.permission.NOTIFICATION_SERVICE",
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before the base onCreate because initView's callees, setBluetoothConfig and
        // startHintDialog, read this field, in case the base class runs initView from onCreate.
        context = this;
        super.onCreate(savedInstanceState);
    }
    @Override
    public int getLayoutId() {
        return R.layout.activity_main;
    }
    @Override
    public void initView() {
        // Permissions are requested first. The presenter is attached before getAppUpgradeInfo so
        // its callbacks reach this view. Mirror setup runs before Bluetooth setup because the
        // Bluetooth receiver uses the blueAudioManager that setMirrorConfig obtains.
        requestPermission();
        startBatteryBroadCast();
        mPresenter = new UpgradePresenter();
        mPresenter.attachView(this);
        mPresenter.getAppUpgradeInfo();
        appUpgradeManage = new AppUpgradeManage();
        String versionName = Utils.getVersionName(this);
        // Shows the app version with a "V" prefix, for example "V1.2.0".
        appVerTxt.setText("V"+versionName);
        setMirrorConfig();
        setBluetoothConfig();
        if(MirrorPreferenceHelper.getIsFirstUse()){
            startHintDialog(getString(R.string.first_install_hint_txt));
        }
    }

    /**
     * Returns true only when the mirror state is DEVICE_ACB_AND_AR_CONNECT. In every other case,
     * including a null state, it also opens the "please connect device" hint as a side effect, so
     * callers need no message of their own.
     */
    private boolean isMirroring(){
        if(MirrorStateLiveData.getInstance().getValue()!=null){
            if(MirrorStateLiveData.getInstance().getValue().intValue()== MirrorStateLiveData.DEVICE_ACB_AND_AR_CONNECT){
                return true;
            }
            startHintDialog(getString(R.string.please_connect_device_hint));
            return false;
        }
        startHintDialog(getString(R.string.please_connect_device_hint));
        return false;
    }

    /**
     * Wires the screen-capture request callback, the Bluetooth audio manager, the mirror-state
     * receiver and the device-info observer. It also draws the disconnected state so the screen
     * has a defined look before any broadcast arrives.
     */
    private void setMirrorConfig(){
        requestMediaCount = 0;
        mMediaProjectionManager =(MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        ctrlCenter = CtrlCenter.getInstance();
        ctrlCenter.setRequestProjectionInterface(new CtrlCenter.RequestProjectionInterface() {
            @Override
            public void requestProjection() {
                // isOpenRequestProjection is shared with the REQUEST_PROJECTION branch and cleared
                // in onActivityResult, so only one capture prompt is open at a time. Unlike
                // requestProjection, this path does not count against requestMediaCount.
                if(!isOpenRequestProjection) {
                    isOpenRequestProjection = true;
                    Intent captureIntent = mMediaProjectionManager.createScreenCaptureIntent();
                    startActivityForResult(captureIntent, REQUEST_MEDIA_CODE);
                }
            }
        });
        blueAudioManager = ctrlCenter.getBlueAudioManager();
        // The initialize() result is only logged; setup continues whatever it returns.
        SGLog.msg("blueAudioManager.initialize id: "+blueAudioManager.initialize());
        msgProcessing = MsgProcessing.getInstance();
        setDevStateView(MirrorStateLiveData.DEVICE_DISCONNCET);
        mirrorStateReceiver = new MirrorStateReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MirrorStateLiveData.MIRRORSTATEACTION);
        registerReceiver(mirrorStateReceiver,intentFilter);
        DisplayUtils.getInstance().getConnectedDisplay(this);
        // NewInstanceFactory builds the ViewModel with its no-argument constructor, scoped to this
        // activity.
        deviceInfoViewModel = new ViewModelProvider(this,new ViewModelProvider.NewInstanceFactory()).get(DeviceInfoViewModel.class);
        deviceInfoViewModel.getDeviceInfoLiveData().observe(this, new Observer<DeviceInfoLiveData>() {
            @Override
            public void onChanged(DeviceInfoLiveData deviceInfoLiveData) {
                // Device info that arrives before both devices are connected is ignored here.
                // setDevStateView replays the current DeviceInfoLiveData when the connected state
                // arrives, so those values are not lost.
                Integer mirrorState = MirrorStateLiveData.getInstance().getValue();
                if(mirrorState != null && mirrorState.intValue()== MirrorStateLiveData.DEVICE_ACB_AND_AR_CONNECT){
                    changeDeviceInfo(deviceInfoLiveData);
                }
            }
        });
    }

    /**
     * A tap on the logo counts toward five taps within 1000 ms that save the log. The two upgrade
     * rows open DeviceUpgradeActivity, keyed to ACB or AR, only while fully connected. The
     * settings row opens with no connection check.
     */
    @OnClick({R.id.main_logo_view,R.id.mian_acb_upgrade_layout,R.id.mian_ar_upgrade_layout,R.id.mian_set_layout})
    public void  onClick(View view){
         switch (view.getId()){
             case R.id.main_logo_view:
                 continuousClick(5,1000);
                 break;
             case R.id.mian_acb_upgrade_layout: {
                 if (isMirroring()) {
                     Intent intent = new Intent(this, DeviceUpgradeActivity.class);
                     intent.putExtra(DeviceUpgradeActivity.UPGRADE_DEV_KEY, DeviceUpgradeActivity.UPGRADE_ACB);
                     startActivity(intent);
                 }
                 break;
             }
             case R.id.mian_ar_upgrade_layout: {
                 if (isMirroring()) {
                     Intent intent = new Intent(this, DeviceUpgradeActivity.class);
                     intent.putExtra(DeviceUpgradeActivity.UPGRADE_DEV_KEY, DeviceUpgradeActivity.UPGRADE_AR);
                     startActivity(intent);
                 }
                 break;
             }
             case R.id.mian_set_layout:{
                 Intent intent = new Intent(context,MirrorErrorSetActivity.class);
                 startActivity(intent);
                 break;
             }
         }
    }

    /**
     * Returns true when a running process with this name has an importance other than foreground
     * or visible. It returns false when no such process is listed or the process list is null.
     */
    public static boolean isBackGround(Context context, final String processName) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses != null) {
            int size = appProcesses.size();
            for (int i = 0; i < size; i++) {
                if (appProcesses.get(i).processName.equals(processName)
                        && appProcesses.get(i).importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && appProcesses.get(i).importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Starts from the disconnected Bluetooth icon. The location state is only logged here;
     * DeviceBlueStateReceiver checks it again on every broadcast.
     */
    private void setBluetoothConfig(){
        setBluetoothView(false);
        boolean isOpenLocationService = Utils.isLocationEnabled(context);
        SGLog.msg("phone isLocationEnabled ："+isOpenLocationService);
        deviceBlueStateReceiver = new DeviceBlueStateReceiver();
        IntentFilter deviceBlueStateFilter = new IntentFilter();
        deviceBlueStateFilter.addAction(DeviceBlueLiveData.DEVICEBLUESTATEACTION);
        registerReceiver(deviceBlueStateReceiver,deviceBlueStateFilter);
    }

    /**
     * Raises the music stream to its maximum; FLAG_PLAY_SOUND plays the system feedback tone with
     * the change. Called once the audio Bluetooth link is seen connected.
     */
    private void setMaxVolume(){
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int maxValue = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        SGLog.msg("setMaxVolume  maxVolume: "+maxValue+",curVolume : "+curVolume);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,maxValue,AudioManager.FLAG_PLAY_SOUND);
    }

    /**
     * Each broadcast re-reads DeviceBlueLiveData and moves the audio link along. Trace: first
     * broadcast with connecting=false, connected=false and audio BLE open starts createBlueLink
     * and sets connecting=true. A later broadcast with connected=true maxes the volume and clears
     * connecting. A timeout while still unconnected clears connecting, so the next broadcast tries
     * again, and shows a hint.
     */
    private class DeviceBlueStateReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            DeviceBlueLiveData deviceBlueLiveData =DeviceBlueLiveData.getInstance().getValue();
            String audioBlueID = deviceBlueLiveData.getAudioBluetoothID();
            // Nothing is done until an audio Bluetooth ID is known; without one there is no device
            // to link to.
            if(TextUtils.isEmpty(audioBlueID)){
                return;
            }
            boolean isOpenLocationService = Utils.isLocationEnabled(context);
            // The link is only driven while location services are on; otherwise the user is sent
            // to the GPS dialog.
            if(isOpenLocationService) {
                SGLog.msg("gps is open start connect blue device....");
                boolean isConnectAudioBT = deviceBlueLiveData.isConnectAudioBluetooth();
                String audioBTMac = deviceBlueLiveData.getAudioBluetoothMac();
                String deviceRemoteName = deviceBlueLiveData.getAudioRemoteName();
                boolean isConnectAudioBTTimeout = deviceBlueLiveData.isConnectAudioBTTimeout();
                boolean isOpenAudioBT = deviceBlueLiveData.isAudioBLEConn();
                SGLog.msg("isAudioBTConnecting :" + isAudioBTConnecting + ",isConnectAudioBT: " + isConnectAudioBT + ",curAudioBluetoothState:" + curAudioBluetoothState+",isConnectAudioBTTimeout: "+isConnectAudioBTTimeout+",isOpenAudioBT: "+isOpenAudioBT);
                // A new link is started only if none is in progress, the link is down and the
                // audio BLE side reports open.
                if (!isAudioBTConnecting && !TextUtils.isEmpty(audioBlueID) && !isConnectAudioBT &&isOpenAudioBT) {
                    isAudioBTConnecting = true;
                    blueAudioManager.createBlueLink(audioBlueID,audioBTMac);
                } else if (isAudioBTConnecting && isConnectAudioBT) {
                    SGLog.msg("AudioBT is connected........");
                    setMaxVolume();
                    isAudioBTConnecting = false;
                    if (!curAudioBluetoothState) {
                        curAudioBluetoothState = true;
                    }
                }else if(isConnectAudioBTTimeout){
                    if(!isConnectAudioBT&&isOpenAudioBT) {
                        isAudioBTConnecting = false;
                        if (!TextUtils.isEmpty(audioBlueID)) {
                            SGLog.msg("audio BT found timeout show hint msg....");
                            // The hint names the audio Bluetooth ID. The second line shows the
                            // remote device name when one is known, otherwise a generic third
                            // hint.
                            String hintMsg = String.format(context.getString(R.string.audio_BT_connect_timeout_hint_1), audioBlueID);
                            if(!TextUtils.isEmpty(deviceRemoteName)) {
                                SGLog.msg("audio BT found timeout show remoteName....");
                                String remoteMsg = String.format(context.getString(R.string.audio_BT_connect_timeout_hint_2), deviceRemoteName);
                                startHintDialog(hintMsg + "\n" + remoteMsg);
                            }else{
                                hintMsg = hintMsg + "\n" + context.getString(R.string.audio_BT_connect_timeout_hint_3);
                                startHintDialog(hintMsg);
                            }
                        }
                    }
                }
                // Keeps curAudioBluetoothState in step with the live report whichever branch ran
                // above.
                if (curAudioBluetoothState && !isConnectAudioBT) {
                    curAudioBluetoothState = false;
                    SGLog.msg("curAudioBluetoothState is true but isConnectAudioBT is false....");
                }
                SGLog.msg("curAudioBluetoothState: " + curAudioBluetoothState);
                // The icon follows the live connected flag, not curAudioBluetoothState.
                if(isConnectAudioBT){
                    setBluetoothView(true);
                }else {
                    setBluetoothView(false);
                }
            }else{
                // The GPS dialog is opened only if it is not already showing. If it is showing and
                // location is still off, the icon is simply set to disconnected.
                if(!OpenGpsDialog.ISSHOWOPENGPSDIALOG) {
                    SGLog.msg("scan blue need gps show dialog go to open......");
                    Intent openGpsIntent = new Intent(context, OpenGpsDialog.class);
                    openGpsIntent.putExtra(OpenGpsDialog.KEY_TITLE_MSG,context.getString(R.string.enable_gps_blue_hint));
                    startActivity(openGpsIntent);
                }else {
                    SGLog.msg("show dialog go to open but user is not open gps......");
                    setBluetoothView(false);
                }
            }
        }
    }

    /**
     * Hints are shown as a separate PublicHintDialog activity that carries the message in an
     * extra.
     */
    private void startHintDialog(String hintMsg){
        Intent intent = new Intent(context,PublicHintDialog.class);
        intent.putExtra(PublicHintDialog.KEY_HINT_MSG,hintMsg);
        startActivity(intent);
    }

    /**
     * Skipped entirely while a device upgrade is running (DEVICE_IS_UPGRADEING), so a disconnect
     * broadcast or onDestroy does not drop the audio link or its data in the middle of an upgrade.
     */
    private void clearBluetoothData(){
        if(!MirrorPreferenceHelper.DEVICE_IS_UPGRADEING) {
            SGLog.msg("clearBluetoothData..........");
            DeviceBlueLiveData.getInstance().clearDeviceBlueInfo();
            curAudioBluetoothState = false;
            isAudioBTConnecting = false;
            setBluetoothView(false);
            blueAudioManager.disconnectAudioBT();
        }
    }

    private void setBluetoothView(boolean isEnable){
        // The null check covers calls made when the ButterKnife binding has not set the view.
        if(blueStateImg!=null){
            if(isEnable){
                blueStateImg.setImageResource(R.mipmap.icon_blue_connect);
            }else{
                blueStateImg.setImageResource(R.mipmap.icon_blue_disconnect);
            }
        }
    }

    /**
     * Last vid, pid and version for which upgrade info was requested. clearDeviceInfo restores
     * these starting values, so the next valid device info after a disconnect triggers a fresh
     * server query.
     */
    private int curDevPid = 0;
    private int curDevVid = 0;
    private String curACBDevVer = "xx";
    private String curARDevVer = "xx";
    private int curARDevPid = 0;
    private int curARDevVid = 0;

    /**
     * Queries the server only when the identity is complete (vid>0, pid>0, non-empty version) and
     * differs from the cached triple. Example: after a clear the cache holds 0/0/"xx"; info
     * 1/2/"1.0" differs, so it is cached and queried. The same info arriving again causes no
     * query. ACB and AR are handled independently.
     */
    private void changeDeviceInfo(DeviceInfoLiveData deviceInfoLiveData){
        int devVid = deviceInfoLiveData.getDeviceVid();
        int devPid = deviceInfoLiveData.getDevicePid();
        String acbDevVer = deviceInfoLiveData.getAcbDeviceVersion();
        int arPid = deviceInfoLiveData.getArDevPid();
        int arVid = deviceInfoLiveData.getArDevVid();
        String arDevVer = deviceInfoLiveData.getArDeviceVersion();
        if(devVid>0&&devPid>0&&(!TextUtils.isEmpty(acbDevVer))){
            if(curDevPid!=devPid||curDevVid!=devVid||!curACBDevVer.equals(acbDevVer)){
                curDevPid = devPid;
                curDevVid = devVid;
                curACBDevVer = acbDevVer;
                SGLog.msg("getACBDeviceUpgradeInfo devVid: "+devVid+" ,devPid: "+devPid+" ,curACBDevVer: "+curACBDevVer+" ,acbDevVer: "+acbDevVer);
                //在获取到设备信息时再请求服务器获取当前版本的升级信息
                mPresenter.getACBDeviceUpgradeInfo(devVid,devPid,acbDevVer);
            }
        }else{
            SGLog.msg(TAG+" not getACBDeviceUpgradeInfo devVid: "+devVid+" ,devPid: "+devPid+" ,acbDevVer: "+acbDevVer);
        }
        if(arVid>0&&arPid>0&&(!TextUtils.isEmpty(arDevVer))){
            if(curARDevPid!=arPid||curARDevVid!=arVid||!curARDevVer.equals(arDevVer)){
              curARDevPid = arPid;
              curARDevVid = arVid;
              curARDevVer = arDevVer;
              SGLog.msg("getARDeviceUpgradeInfo arPid: "+arPid+" ,arVid: "+arVid+" ,curARDevVer: "+curARDevVer+" ,arDevVer: "+arDevVer);
              //在获取到设备信息时再请求服务器获取当前版本的升级信息
              mPresenter.getARDeviceUpgradeInfo(arVid,arPid,arDevVer);
            }
        }else{
            SGLog.msg(TAG+" not getARDeviceUpgradeInfo arPid: "+arPid+" ,arVid: "+arVid+" ,arDevVer: "+arDevVer);
        }
        // Version texts and red dots are refreshed on every call, even when no new query was made;
        // the red dots then use whatever upgrade info is already stored.
        acbVerTxt.setText(acbDevVer);
        arVerTxt.setText(arDevVer);
        setACBDevRedRoundView();
        setARDevRedRoundView();
    }

    /**
     * Resets the query cache and both device upgrade flags and empties the shared
     * DeviceInfoLiveData. The stored upgrade beans are kept.
     */
    private void clearDeviceInfo(){
        curDevPid = 0;
        curDevVid = 0;
        curARDevPid = 0;
        curARDevVid = 0;
        curACBDevVer = "xx";
        curARDevVer = "xx";
        ACB_DEVICE_IS_UPGRADE = false;
        AR_DEVICE_IS_UPGRADE = false;
        DeviceInfoLiveData.getInstance().clearDeviceInfo();
    }

    /**
     * The state is read from MirrorStateLiveData, not from the intent, so each broadcast just
     * signals that the shared value changed. A full disconnect clears device and Bluetooth data.
     * An AR-only disconnect clears device info but leaves Bluetooth alone.
     */
    private class MirrorStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Integer mirrorState = MirrorStateLiveData.getInstance().getValue();
            SGLog.msg("MirrorStateLiveData  integer:" + mirrorState);
            if (mirrorState.intValue() == MirrorStateLiveData.DEVICE_DISCONNCET) {
                SGLog.msg("DEVICE_DISCONNCET...........");
                setDevStateView(mirrorState);
                clearDeviceInfo();
                clearBluetoothData();
            } else if (mirrorState.intValue() == MirrorStateLiveData.DEVICE_CONNECTING) {
                SGLog.msg("DEVICE_CONNECTING...........");
                setDevStateView(mirrorState);
            } else if (mirrorState.intValue() == MirrorStateLiveData.DEVICE_ACB_AND_AR_CONNECT) {
                SGLog.msg("DEVICE_TX_AND_RX_CONNECT...........");
                setDevStateView(mirrorState);
                //开启mirror连接成功后才开启蓝牙启动心跳监听
                blueAudioManager.startAudioBlueStateTimer();
                // On connect, if the glasses report DFU mode together with a non-zero board ID, an
                // error hint activity is opened.
                boolean isEnterDfuMode = DeviceInfoLiveData.getInstance().isGlassesDfuMode();
                int boradId =DeviceInfoLiveData.getInstance().getGlassesBoardID();
                if(isEnterDfuMode&&boradId!=0) {
                    startActivity(new Intent(MainActivity.this, ArErrorHintDialog.class));
                }
            } else if (mirrorState.intValue() == MirrorStateLiveData.DEVICE_AR_DISCONNECT) {
                SGLog.msg("DEVICE_RX_DISCONNECT...........");
                clearDeviceInfo();
                setDevStateView(mirrorState);
            } else if (mirrorState.intValue() == MirrorStateLiveData.DEVICE_LOADING_TIMEOUT) {
                SGLog.msg("DEVICE_LOADING_TIMEOUT...........");
               setDevStateView(mirrorState);
            } else if (mirrorState.intValue() == MirrorStateLiveData.REQUEST_PROJECTION) {
                // The prompt is requested only when CtrlCenter holds no projection and no prompt
                // is already open.
                SGLog.msg("REQUEST_PROJECTION...........");
                //mirror请求Projection
                if(!ctrlCenter.haveProjection()&&!isOpenRequestProjection) {
                    // Open only while a prompt is really shown: no result comes back otherwise.
                    isOpenRequestProjection = requestProjection();
                }
            }
        }
    }

    /**
     * Hides the version rows and connect hint and resets both descriptions first, then applies the
     * state. For DEVICE_CONNECTING and DEVICE_LOADING_TIMEOUT no branch matches, so the state text
     * and image keep their previous values.
     */
    private void setDevStateView(Integer connectState){
        acbNewVerLayout.setVisibility(View.GONE);
        arNewVerLayout.setVisibility(View.GONE);
        deviceConnectHintTxt.setVisibility(View.GONE);
        acbDescTxt.setText(getString(R.string.main_acb_desc_text));
        arDescTxt.setText(getString(R.string.main_acb_desc_text));
        if(connectState.intValue()==MirrorStateLiveData.DEVICE_DISCONNCET){
            // A full disconnect resets the prompt counter so the next connection may prompt for
            // capture again.
            requestMediaCount = 0;
            deviceStateTxt.setText(R.string.device_disconnect_text);
            deviceStateImg.setImageResource(R.mipmap.icon_dev_disconnect);
            acbDescTxt.setText(getString(R.string.acb_disconnect_text));
            arDescTxt.setText(getString(R.string.ar_disconnect_text));
        }else if(connectState.intValue()==MirrorStateLiveData.DEVICE_AR_DISCONNECT){
            deviceStateTxt.setText(R.string.ar_disconnect_text);
            deviceStateImg.setImageResource(R.mipmap.icon_dev_disconnect);
            arDescTxt.setText(getString(R.string.ar_disconnect_text));
        } else if(connectState.intValue() == MirrorStateLiveData.DEVICE_ACB_AND_AR_CONNECT) {
            deviceStateTxt.setText(R.string.device_connect_text);
            deviceStateImg.setImageResource(R.mipmap.icon_dev_connect);
            deviceConnectHintTxt.setVisibility(View.VISIBLE);
            acbNewVerLayout.setVisibility(View.VISIBLE);
            arNewVerLayout.setVisibility(View.VISIBLE);
            // Replays the current device info, so versions and upgrade queries appear at once on
            // connect without waiting for the next observer update.
            changeDeviceInfo(DeviceInfoLiveData.getInstance());
        }
    }

    /**
     * Raises a capture prompt only while the incremented count is below 3. Trace: 0→1 prompts and
     * returns true; 1→2 prompts and returns true; 2→3 returns false, as does every later call
     * until the count is reset.
     */
    private boolean requestProjection(){
        requestMediaCount++;
        if(requestMediaCount<3) {
            Intent captureIntent = mMediaProjectionManager.createScreenCaptureIntent();
            startActivityForResult(captureIntent, REQUEST_MEDIA_CODE);
            return true;
        }
        return false;
    }

    /**
     * The open-prompt flag is cleared for any result, so a cancelled prompt lets a later
     * REQUEST_PROJECTION broadcast ask again while requestMediaCount allows. On RESULT_OK the
     * result code and data go to ScreenRecordService as the "code" and "data" extras.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        isOpenRequestProjection = false;
        if (requestCode == REQUEST_MEDIA_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                Intent intent = new Intent(this, ScreenRecordService.class);
                intent.putExtra("code", resultCode);
                intent.putExtra("data", data);
                // create service
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    startForegroundService(intent);
                } else {
                    startService(intent);
                }
            }
        }
    }
    /**
     * True while a screen-capture prompt is outstanding; set by both prompt paths and cleared in
     * onActivityResult.
     */
    private boolean isOpenRequestProjection = false;
    /**
     * Uses only the first entry of the Android list. A null or empty response leaves the previous
     * mAppInfoBean, and the app upgrade flag is recomputed in every case.
     */
    @Override
    public void onAppUpgradeInfo(AppUpgradeInfoBean appInfoBean) {
        if(appInfoBean!=null){
            List<AppUpgradeInfoBean.AppInfoBean> appInfoBeans =appInfoBean.getAndroid();
            if(appInfoBeans!=null&&appInfoBeans.size()>0){
                AppUpgradeInfoBean.AppInfoBean tmpAppInfoBean = appInfoBeans.get(0);
                if(tmpAppInfoBean!=null){
                    mAppInfoBean = tmpAppInfoBean;
                    appUpgradeManage.onAppUpgradeInfo(context,mAppInfoBean);
                }
            }
        }
        setRedRoundAppView();
    }

    /**
     * False until app upgrade info has been received; otherwise AppUpgradeManage decides by
     * comparing the stored server info with the installed app.
     */
    private boolean isNeedUpgradeApp(){
        if(mAppInfoBean!=null){
            return appUpgradeManage.isNeedUpdate(this,mAppInfoBean);
        }
        return false;
    }

    /**
     * Only updates the static APP_IS_UPGRADE flag; no view on this screen changes here.
     */
    private void setRedRoundAppView(){
        boolean isShowRedRoundView= isNeedUpgradeApp();
        APP_IS_UPGRADE = isShowRedRoundView;
    }

    /**
     * A null response keeps any previously stored ACB info; the red dot is recomputed either way.
     */
    @Override
    public void getACBDeviceUpgradeInfo(DeviceUpgradeInfoBean acbDeviceUpgradeInfoBean) {
        if(acbDeviceUpgradeInfoBean!=null){
            String newVersion = acbDeviceUpgradeInfoBean.getProductVersion();
            String fileUrl = acbDeviceUpgradeInfoBean.getFileUrl();
            SGLog.msg("getACBDeviceUpgradeInfo newVersion: "+newVersion+", url: "+fileUrl);
            this.acbDeviceUpgradeInfoBean = acbDeviceUpgradeInfoBean;
        }
        setACBDevRedRoundView();
    }

    /**
     * The flag is reset first, so with no server info it stays false. The server version is
     * compared with the version currently in DeviceInfoLiveData. Without an upgrade, the
     * description switches to know_title_txt only while fully connected; otherwise it keeps the
     * text setDevStateView set.
     */
    private void setACBDevRedRoundView(){
        ACB_DEVICE_IS_UPGRADE = false;
        if(acbDeviceUpgradeInfoBean!=null){
            String acbCurVer= DeviceInfoLiveData.getInstance().getAcbDeviceVersion();
            String serVer = acbDeviceUpgradeInfoBean.getProductVersion();
            ACB_DEVICE_IS_UPGRADE = DeviceUpgradeManage.isNeedUpgradeDevice(serVer,acbCurVer);
        }
        if(ACB_DEVICE_IS_UPGRADE){
            acbDescTxt.setText(getString(R.string.main_acb_desc_text));
            mainAcbRedImg.setVisibility(View.VISIBLE);
        }else{
            if(MirrorStateLiveData.getInstance().getValue()==MirrorStateLiveData.DEVICE_ACB_AND_AR_CONNECT) {
                acbDescTxt.setText(getString(R.string.know_title_txt));
            }
            mainAcbRedImg.setVisibility(View.GONE);
        }
    }


    /**
     * Same handling as the ACB callback, for the AR device.
     */
    @Override
    public void getARDeviceUpgradeInfo(DeviceUpgradeInfoBean arDeviceUpgradeInfoBean) {
        if(arDeviceUpgradeInfoBean!=null){
            String newVersion = arDeviceUpgradeInfoBean.getProductVersion();
            String fileUrl = arDeviceUpgradeInfoBean.getFileUrl();
            SGLog.msg("getARDeviceUpgradeInfo newVersion: "+newVersion+", url: "+fileUrl);
            this.arDeviceUpgradeInfoBean = arDeviceUpgradeInfoBean;
        }
        setARDevRedRoundView();
    }

    /**
     * AR counterpart of setACBDevRedRoundView, using the AR version and the AR red dot.
     */
    private void setARDevRedRoundView(){
        AR_DEVICE_IS_UPGRADE = false;
        if(arDeviceUpgradeInfoBean!=null){
            String arCurVer= DeviceInfoLiveData.getInstance().getArDeviceVersion();
            String serVer = arDeviceUpgradeInfoBean.getProductVersion();
            AR_DEVICE_IS_UPGRADE = DeviceUpgradeManage.isNeedUpgradeDevice(serVer,arCurVer);
        }
        if(AR_DEVICE_IS_UPGRADE){
            arDescTxt.setText(getString(R.string.main_acb_desc_text));
            mianArRedImg.setVisibility(View.VISIBLE);
        }else{
            if(MirrorStateLiveData.getInstance().getValue()==MirrorStateLiveData.DEVICE_ACB_AND_AR_CONNECT) {
                arDescTxt.setText(getString(R.string.know_title_txt));
            }
            mianArRedImg.setVisibility(View.GONE);
        }
    }

    /**
     * Presenter error messages are only logged; the screen shows nothing to the user.
     */
    @Override
    public void onErrorMessage(String errorMessage) {
        SGLog.msg("onErrorMessage : "+errorMessage);
    }


    @Override
    public void onFailure(Throwable error) {
        // The base handling runs first; the stack trace and message are then logged.
        super.onFailure(error);
        error.printStackTrace();
        SGLog.msg(TAG+" :"+error.getLocalizedMessage());
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * A denial that may be asked again prompts once more (printPermissions calls this again after
     * logging). When permissions are denied for good, the system settings page is opened instead,
     * since the system would refuse a new prompt at once.
     */
    private void requestPermission(){
        XXPermissions.with(this)
                .permission(Permissions)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        if (all) {
                            SGLog.msg("all permissions is on granted.....");
                            // The floating logo window and the GPS check start only once the full
                            // set, which includes SYSTEM_ALERT_WINDOW, is granted.
                            LogoWindow.getInstance(getApplication()).showLogoWindow();
                            checkGPSIsOpen();
                        } else {
                            SGLog.msg("portion permissions is not granted.....");
                            // onDenied, called for the rest, asks again or opens the settings.
                            SGLog.msg("permissions: " + permissions);
                            ToastUtil.getInstance().showToast(getString(R.string.permission_is_no_open_txt));
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        if (never) {
                            SGLog.msg("portion permissions is on denied.....");
                            SGLog.msg("permissions: " + permissions);
                            ToastUtil.getInstance().threadToastMyView(getString(R.string.permission_is_disable_txt));
                            XXPermissions.startPermissionActivity(context, permissions);
                        } else {
                            SGLog.msg("requset permissions is fail.....");
                            printPermissions(permissions);
                        }
                    }
                });
    }

    /**
     * Logs each denied permission, then starts a fresh request. Repeated temporary denials
     * therefore keep re-prompting through onDenied.
     */
    private void printPermissions(List<String> list){
        for (String tmp: list){
            SGLog.msg("permissions: "+tmp);
        }
        requestPermission();
    }

    /**
     * Uses Utils.gpsIsOpen and the plain GPS hint text, unlike the Bluetooth receiver, which uses
     * isLocationEnabled and a Bluetooth-specific hint.
     */
    private void checkGPSIsOpen(){
        if(!Utils.gpsIsOpen(this)){
            SGLog.msg("GPS is not open ......");
            Intent openGpsIntent = new Intent(this, OpenGpsDialog.class);
            openGpsIntent.putExtra(OpenGpsDialog.KEY_TITLE_MSG,context.getString(R.string.enable_gps_hint));
            startActivity(openGpsIntent);
        }
    }

    /**
     * While mirroring, Back only moves the task to the background so the session keeps running;
     * otherwise the activity finishes.
     */
    @Override
    public void onBackPressed() {
        if(!ctrlCenter.isMirroring()) {
            finish();
        }else {
            moveTaskToBack(true);
        }
    }

    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current battery state
     * as soon as it is registered.
     */
    private void startBatteryBroadCast(){
        mBatteryReceiver = new BatteryStatusReceiver();
        IntentFilter batteryIntentFilter = new IntentFilter();
        batteryIntentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(mBatteryReceiver,batteryIntentFilter);
    }

    /**
     * Guarded so onDestroy does not unregister a receiver that was never created.
     */
    private void stopBatteryBroadCast(){
        if(mBatteryReceiver!=null){
            unregisterReceiver(mBatteryReceiver);
        }
    }

    private BatteryStatusReceiver mBatteryReceiver;
    private Handler handler = new Handler();
    /**
     * Uptime stamps of the most recent taps, sized to count on the first call and set back to null
     * after a trigger.
     */
    private long[] mHits = null;
    // Saves the log locally when the view is clicked count times within time milliseconds
    private void continuousClick(int count, long time){
        if(mHits==null){
            mHits = new long[count];
        }
        // Each tap shifts the stamps left and stores the newest at the end. A trigger needs the
        // oldest of count stamps to lie within time of now. Example: taps at 0, 200, 400, 600 and
        // 800 ms give 800−0 ≤ 1000, so the log is saved. Unfilled slots hold 0, so fewer than
        // count taps cannot trigger once uptime exceeds time.
        System.arraycopy(mHits, 1, mHits, 0, mHits.length-1);
        mHits[mHits.length-1] = SystemClock.uptimeMillis();
        if (SystemClock.uptimeMillis() - mHits[0] <= time) {
            // Cleared so the next tap starts a new series instead of triggering again at once.
            mHits = null;
            SGLog.msg("start cacheLogWriteToFile....");
            UploadLogManage.getInstance().uploadLogcat(false);
            ToastUtil.getInstance().threadToastMyView("log日志已经保存到本地");
        }
    }

    /**
     * Clears the static flags and shared live data, tears down Bluetooth unless an upgrade is
     * running, then detaches this screen from CtrlCenter. clearBluetoothData runs before
     * CtrlCenter's blueAudioManager is disabled and nulled, so its disconnect call still has a
     * manager to use.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        APP_IS_UPGRADE = false;
        clearDeviceInfo();
        clearBluetoothData();
        stopBatteryBroadCast();
        if(ctrlCenter!=null){
            ctrlCenter.unregisterIOTranslationIfc();
            ctrlCenter.unregisterProjection();
            // The shared manager in CtrlCenter is disabled and nulled here, so a later screen
            // cannot reuse this adapter session.
            if(ctrlCenter.blueAudioManager!=null){
                ctrlCenter.blueAudioManager.disableAdapter();
                ctrlCenter.blueAudioManager = null;
            }
        }
        // Receivers are unregistered and nulled so each is unregistered only once.
        if(mirrorStateReceiver!=null){
            unregisterReceiver(mirrorStateReceiver);
            mirrorStateReceiver = null;
        }
        if(deviceBlueStateReceiver!=null){
            unregisterReceiver(deviceBlueStateReceiver);
            deviceBlueStateReceiver = null;
        }
        SGLog.msg(TAG+"  onDestroy....");
        // Runs last, after this screen's own cleanup.
        MainApplication.finishAllActivity();
    }


}
