/*
 * Keeps an A2DP audio link to one Bluetooth device, picked by its name. The target name comes from
 * createBlueLink, which starts a repeating task: each run looks for the name among devices the
 * system already reports as connected and also starts discovery. The receiver registered in the
 * constructor turns discovery results, bond changes and A2DP connection broadcasts into bonding, a
 * connect call made through reflection, or automatic reconnects. DEVICE_NAME, mBluetoothDevice,
 * isConnecting and three Timers are shared by the receiver, the timer threads and the public
 * calls. initialize must return 0 before connect can act, because it asks for the A2DP proxy
 * asynchronously. Connection state goes out through setConnectValue and setDisconnectValue to
 * DeviceBlueLiveData, static MirrorPreferenceHelper fields and a broadcast.
 */
package com.galdalor.screenrecorder.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.galdalor.screenrecorder.R;
import com.galdalor.screenrecorder.bean.DeviceBlueLiveData;
import com.galdalor.screenrecorder.ctrl.MirrorPreferenceHelper;
import com.galdalor.screenrecorder.ctrl.SGLog;
import com.galdalor.screenrecorder.util.ToastUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds at most one target name and one target device at a time; starting a new link replaces the
 * name unless a connect call is still pending.
 */
public class BlueAudioManager {
    private String TAG = BlueAudioManager.class.getSimpleName();
    private Context context;
    /**
     * Set lazily by initialize; cancelScan, getSysConnectBle, cancelAudioBlueLink and the state
     * timer use it without a null check, so they expect initialize to have run first.
     */
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Filled in asynchronously by the listener in getBluetoothA2DP; connect, disconnectAudioBT and
     * setPriority do nothing while it is still null.
     */
    private BluetoothA2dp mBluetoothA2dp;
    /**
     * Current target device: set from a discovery result, a connected broadcast or a match in a
     * connected-profile list, and cleared by setDisconnectValue.
     */
    private BluetoothDevice mBluetoothDevice;
    private Timer autoLinkTimer;
    /**
     * Counts scan-timer expiries that happen while audio is not connected; once it passes 3,
     * auto-linking stops. It is reset when a link is created and when the auto-link timer is
     * cancelled.
     */
    private int autoLinkBTNoScanTimeCout = 0;
    private Timer scanTimer;
    /**
     * Target device name; while it is empty, every receiver branch that checks it returns early
     * and no connect is started from discovery or bonding.
     */
    private String DEVICE_NAME = "";
    /**
     * True from the reflective connect call until a connected or disconnected result arrives;
     * while it is set, connect returns at once and createBlueLink ignores new requests.
     */
    private boolean isConnecting = false;
    private Timer audioBlueStateTimer;


    public BlueAudioManager(Context context) {
        this.context = context;
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // mBroadcastReceiver is a field initializer, so it has already run by this point even
        // though it is declared below; broadcasts can arrive before initialize has been called.
        context.registerReceiver(mBroadcastReceiver, filter);

    }

    /**
     * Receives adapter, bond, discovery and A2DP events; for the target device it either drives
     * the next step (bond, connect, reconnect) or publishes connected or disconnected state.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // A missing extra yields -1, which falls into the default case and does
                    // nothing.
                    int BTState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    switch (BTState) {
                        case BluetoothAdapter.STATE_OFF: //10
                            //blue is off.
                            SGLog.msg(TAG + " BluetoothAdapter is off.");
                            break;
                        case BluetoothAdapter.STATE_ON://12
                            //blue is on.
                            SGLog.msg(TAG + " BluetoothAdapter is on.");
                            // Once the adapter is on, initialize asks for the A2DP proxy again; if
                            // a target is already set, a connected-device check and a new scan run
                            // at once instead of waiting for the next 15-second tick.
                            if (initialize() == 0) {
                                if (!TextUtils.isEmpty(DEVICE_NAME)) {
                                    getSysConnectBle();
                                }
                            }
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF://13
                            //blue is turning off.
                            SGLog.msg(TAG + " BluetoothAdapter is turning off.");
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON://11
                            //blue is turning on.
                            SGLog.msg(TAG + " BluetoothAdapter is turning on.");
                            break;
                        default:
                            break;
                    }

                    break;
                case BluetoothDevice.ACTION_BOND_STATE_CHANGED://配对回调
                    // A missing bond extra counts as BOND_NONE, which is only logged.
                    int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE,
                            BluetoothDevice.BOND_NONE);
                    BluetoothDevice device = intent
                            .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Only the same two audio device classes accepted under ACTION_FOUND go on to
                    // the name check.
                    int type = device.getBluetoothClass().getDeviceClass();
                    if (!(type == 1048 || type == 1028)) {
                        return;
                    }
                    if (TextUtils.isEmpty(DEVICE_NAME)) {
                        return;
                    }
                    // The name may not be resolved yet.
                    if (!DEVICE_NAME.equals(device.getName())) {
                        return;
                    }
                    // 状态改变的广播
                    switch (bondState) {
                        case BluetoothDevice.BOND_NONE:
                            // 取消配对/未配对
                            SGLog.msg(TAG + " Device:" + device.getName() + " not bonded.");
                            break;
                        case BluetoothDevice.BOND_BONDING:
                            // 配对中
                            SGLog.msg(TAG + " Device:" + device.getName() + " bonding.");
                            break;
                        case BluetoothDevice.BOND_BONDED:
                            // 配对
                            SGLog.msg(TAG + " Device:" + device.getName() + " bonded.");
                            // connect uses mBluetoothDevice, which the ACTION_FOUND branch set
                            // before it started bonding this device.
                            connect();
                            break;
                        default:
                            break;
                    }
                    break;
                case BluetoothDevice.ACTION_FOUND:
                    BluetoothDevice mbluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (mbluetoothDevice == null) {
                        return;
                    }
                    // Unnamed devices are skipped before the class check, because everything below
                    // compares names.
                    if (TextUtils.isEmpty(mbluetoothDevice.getName())) {
                        return;
                    }

                    int deviceClass = mbluetoothDevice.getBluetoothClass().getDeviceClass();
                    String name = mbluetoothDevice.getName();
                    // 1028, AUDIO_VIDEO_WEARABLE_HEADSET
                    // 1048, AUDIO_VIDEO_HEADPHONES
                    if (name.contains("MiraAudio-")) {
                        SGLog.msg(TAG + " Found device:" + name);
                    }

                    if (!(deviceClass == 1048 || deviceClass == 1028)) {
                        return;
                    }
                    if (TextUtils.isEmpty(DEVICE_NAME)) {
                        return;
                    }
                    // On a name match the device becomes the target: unbonded devices are bonded
                    // first, and bonded ones are connected at once. A device that is still bonding
                    // is left alone until the BOND_BONDED broadcast calls connect.
                    if (mbluetoothDevice.getName().equals(DEVICE_NAME)) {
                        mBluetoothDevice = mbluetoothDevice;
                        if (mBluetoothDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                            createBond();
                        } else if (mBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                            connect();
                        }
                    }
                    break;
                case BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED:
                    // Playing-state changes are only logged and change no state.
                    int a2dpPlayState = intent.getIntExtra(BluetoothA2dp.EXTRA_STATE, -1);
                    switch (a2dpPlayState) {
                        case BluetoothA2dp.STATE_PLAYING:
                            SGLog.msg(TAG + " state: playing.");
                            break;
                        case BluetoothA2dp.STATE_NOT_PLAYING:
                            SGLog.msg(TAG + " state: not playing");
                            break;
                        default:
                            SGLog.msg(TAG + " state: unkown");
                            break;
                    }
                    break;
                case BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED:
                    int connectState = intent.getIntExtra(BluetoothA2dp.EXTRA_STATE, -1);
                    switch (connectState) {
                        // A disconnect of the target clears isConnecting and the published state,
                        // then reconnects unless the published value says the audio link is
                        // switched off. A null published value takes the reconnect path.
                        case BluetoothA2dp.STATE_DISCONNECTED:
                            mbluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            SGLog.msg(TAG + "  device: " + mbluetoothDevice.getName() + " disconnected");
                            int deviceClassName = mbluetoothDevice.getBluetoothClass().getDeviceClass();
                            if (!(deviceClassName == 1048 || deviceClassName == 1028)) {
                                return;
                            }
                            if (TextUtils.isEmpty(DEVICE_NAME)) {
                                return;
                            }
                            if (mbluetoothDevice.getName().equals(DEVICE_NAME)) {
                                isConnecting = false;
                                setDisconnectValue();
                                DeviceBlueLiveData value = DeviceBlueLiveData.getInstance().getValue();
                                if (value != null && !value.isAudioBLEConn()) {
                                    SGLog.msg(TAG + " zorvex glasses audioBT is close........");
                                } else {
                                    //说明不是手动断开的,需要自动重连
                                    SGLog.msg(TAG + " audio blue disconnect , again connect........");
                                    // setDisconnectValue just set mBluetoothDevice to null, so it
                                    // is restored from the intent before connect, which would
                                    // otherwise return early.
                                    mBluetoothDevice = mbluetoothDevice;
                                    connect();
                                }
                            }
                            break;
                        case BluetoothA2dp.STATE_CONNECTING:
                            mbluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            deviceClassName = mbluetoothDevice.getBluetoothClass().getDeviceClass();
                            if (!(deviceClassName == 1048 || deviceClassName == 1028)) {
                                return;
                            }
                            if (TextUtils.isEmpty(DEVICE_NAME)) {
                                return;
                            }
                            if (mbluetoothDevice.getName().equals(DEVICE_NAME)) {
                                SGLog.msg(TAG + " device: " + mbluetoothDevice.getName() + " connecting");
                            }
                            break;
                        // Unlike the other cases, this one matches against the published
                        // audioBluetoothID instead of DEVICE_NAME. A connection is therefore
                        // adopted even when DEVICE_NAME is empty, as long as the published ID
                        // equals the device name.
                        case BluetoothA2dp.STATE_CONNECTED:
                            mbluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            deviceClassName = mbluetoothDevice.getBluetoothClass().getDeviceClass();
                            if (!(deviceClassName == 1048 || deviceClassName == 1028)) {
                                return;
                            }
                            SGLog.msg(TAG + " device: " + mbluetoothDevice.getName() + " connected");
                            DeviceBlueLiveData value = DeviceBlueLiveData.getInstance().getValue();
                            if (value != null) {
                                String audioBluetoothID = value.getAudioBluetoothID();
                                if (!TextUtils.isEmpty(audioBluetoothID)) {
                                    if (mbluetoothDevice.getName().equals(audioBluetoothID)) {
                                        mBluetoothDevice = mbluetoothDevice;
                                        // Also stops scanning and the auto-link timer and clears
                                        // isConnecting.
                                        setConnectValue();
                                    }
                                }

                            }
                            break;
                        case BluetoothA2dp.STATE_DISCONNECTING:
                            mbluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            deviceClassName = mbluetoothDevice.getBluetoothClass().getDeviceClass();
                            if (!(deviceClassName == 1048 || deviceClassName == 1028)) {
                                return;
                            }
                            if (TextUtils.isEmpty(DEVICE_NAME)) {
                                return;
                            }
                            if (mbluetoothDevice.getName().equals(DEVICE_NAME)) {
                                SGLog.msg(TAG + " device: " + mbluetoothDevice.getName() + " disconnecting");

                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * One-shot timer that caps each scan at 12 seconds. Example: if every 15-second auto-link tick
     * starts a scan and none connects, the count reaches 4 at the expiry near 57 seconds (45 +
     * 12), which marks a timeout and stops auto-linking.
     */
    private void startSacnTimer() {
        cancelScanTimer();
        SGLog.msg(TAG + " startSacnTimer.......");
        scanTimer = new Timer();
        scanTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!DeviceBlueLiveData.getInstance().isConnectAudioBluetooth()) {
                    autoLinkBTNoScanTimeCout++;
                    if (autoLinkBTNoScanTimeCout > 3) {
                        DeviceBlueLiveData.getInstance().setConnectAudioBTTimeout(true);
                        SGLog.msg(TAG + " auto connect audio bluetooth timeout....");
                        cancelAutoConnectBle();
                    }
                }
                // Runs on every expiry, connected or not, so discovery never outlasts the 12
                // seconds.
                cancelScan();
            }
        }, 1000 * 12);
    }

    /**
     * Synchronized because it is called both from caller threads and, through cancelScan, from
     * inside the scan timer's own task, where cancel lets the running task finish.
     */
    private synchronized void cancelScanTimer() {
        if (scanTimer != null) {
            SGLog.msg(TAG + " cancelScanTimer.......");
            scanTimer.cancel();
            scanTimer.purge();
            scanTimer = null;
        }
    }


    /**
     * Returns 0 when ready, 1 when the device has no Bluetooth adapter, and 2 when the adapter was
     * off and enabling was requested. In that last case the STATE_ON broadcast later calls it
     * again. Even on 0, the A2DP proxy may still be null until its listener fires.
     */
    @SuppressLint("MissingPermission")
    public int initialize() {
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter == null) {
                SGLog.msg(TAG + "  Unable to obtain a BluetoothAdapter.");
                return 1;
            }
        }
        if (!mBluetoothAdapter.isEnabled()) {
            SGLog.msg(TAG + "  blue is off.");
            mBluetoothAdapter.enable();
            String txt = context.getString(R.string.open_bluetooth_txt);
            ToastUtil.getInstance().threadToastMyView(txt);
            return 2;
        }
        getBluetoothA2DP();
        return 0;
    }

    @SuppressLint("MissingPermission")
    public void startDiscovery() {
        if (mBluetoothAdapter == null) {
            SGLog.msg(TAG + " startDiscovery mBluetoothAdapter is null.");
            return;
        }
        if (!mBluetoothAdapter.isEnabled()) {
            SGLog.msg(TAG + " startDiscovery mBluetoothAdapter unEnabled ");
            return;
        }

        // An ongoing scan is left running, and in that case its 12-second timer is not restarted.
        if (mBluetoothAdapter.isDiscovering()) {
            SGLog.msg(TAG + " startDiscovery  isScaning.........");
            return;
        }
        SGLog.msg(TAG + " startDiscovery.");
        // The timer starts before discovery so that every scan started here has its 12-second
        // limit.
        startSacnTimer();
        mBluetoothAdapter.startDiscovery();
    }

    /**
     * Asks for the A2DP proxy only once; after it is set, later calls return early.
     * onServiceDisconnected leaves the field as it is.
     */
    private void getBluetoothA2DP() {
        if (mBluetoothAdapter == null) {
            SGLog.msg(TAG + "getBluetoothA2DP  mBluetoothAdapter is null...");
            return;
        }
        if (mBluetoothA2dp != null) {
            SGLog.msg(TAG + "getBluetoothA2DP  mBluetoothA2dp===" + mBluetoothA2dp);
            return;
        }
        SGLog.msg(TAG + "  getBluetoothA2DP....");
        mBluetoothAdapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                if (profile == BluetoothA2dp.A2DP) {
                    mBluetoothA2dp = (BluetoothA2dp) proxy;
                }
            }

            @Override
            public void onServiceDisconnected(int profile) {

            }
        }, BluetoothA2dp.A2DP);

    }

    /**
     * Each auto-link tick starts a scan, then checks whether the target is already connected at
     * system level. The first connected profile in the order headset, A2DP, health is chosen, a
     * temporary proxy is opened for it, and the first connected device whose name equals
     * DEVICE_NAME is adopted through setConnectValue. Any exception is printed and the tick ends.
     */
    @SuppressLint("MissingPermission")
    public void getSysConnectBle() {
        startDiscovery();
        try {
            int headset = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
            // Example: headset not connected but A2DP connected gives connectState = A2DP, so only
            // the A2DP proxy's device list is searched.
            int profileConnectionState = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP);
            int profileHEALTH = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEALTH);
            int connectState = -1;
            if (headset == BluetoothProfile.STATE_CONNECTED) {
                // connectState holds the connected profile, passed below to getProfileProxy. -1
                // means no profile reported a connection.
                connectState = BluetoothProfile.HEADSET;
            } else if (profileConnectionState == BluetoothProfile.STATE_CONNECTED) {
                connectState = BluetoothProfile.A2DP;
            } else if (profileHEALTH == BluetoothProfile.STATE_CONNECTED) {
                connectState = BluetoothProfile.HEALTH;
            }
            if (connectState != -1) {
                mBluetoothAdapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
                    @Override
                    public void onServiceConnected(int profile, BluetoothProfile proxy) {
                        List<BluetoothDevice> mDevices = proxy.getConnectedDevices();
                        // The device list is read first, then the proxy is closed; the loop only
                        // uses the list.
                        mBluetoothAdapter.closeProfileProxy(profile, proxy);
                        if (mDevices != null && mDevices.size() > 0) {
                            // Returns at the first match, so the search stops after one device is
                            // adopted.
                            for (BluetoothDevice mDevice : mDevices) {
                                String mDeviceName = mDevice.getName();
                                SGLog.msg(TAG + " name  =" + mDeviceName);
                                if (!TextUtils.isEmpty(DEVICE_NAME)) {
                                    if (mDeviceName.equals(DEVICE_NAME)) {
                                        SGLog.msg(TAG + "  SysConnectBle........address==" + mDevice.getAddress());
                                        mBluetoothDevice = mDevice;
                                        setConnectValue();
                                        return;
                                    }
                                }
                            }
                        } else {
                            SGLog.msg(TAG + " mDevices size==" + mDevices.size());
                        }
                    }

                    @Override
                    public void onServiceDisconnected(int profile) {

                    }
                }, connectState);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void createBlueLink(String devName, String deviceId) {
        // While a connect call is in flight, a new request is ignored and keeps the old
        // DEVICE_NAME. isConnecting is cleared by a connected or disconnected result, a failed
        // connect call, or by disconnectAudioBT.
        if (!isConnecting) {
            SGLog.msg(TAG + "  create audio Blue Link....devName: " + devName);
            DEVICE_NAME = devName;

            // Any previous auto-link timer is replaced and the timeout count starts from zero for
            // the new target.
            cancelAutoLinkTimer();
            autoLinkBTNoScanTimeCout = 0;
            autoLinkTimer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    getSysConnectBle();
                }
            };
            // Delay 0 with period 15000 means the first check runs at once and then every 15
            // seconds, until setConnectValue or a timeout cancels it.
            autoLinkTimer.schedule(task, 0, 15000);
        } else {
            SGLog.msg(TAG + " isConnecting is true so is not createBlueLink....  ");
        }
    }


    /**
     * Uses the same profile choice as getSysConnectBle, but removes the bond of the connected
     * device named devName. It does not change DEVICE_NAME, the timers or the published state.
     */
    @SuppressLint("MissingPermission")
    public void cancelAudioBlueLink(String devName) {
        try {
            int headset = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
            int profileConnectionState = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP);
            int profileHEALTH = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEALTH);
            int connectState = -1;
            if (headset == BluetoothProfile.STATE_CONNECTED) {
                connectState = BluetoothProfile.HEADSET;
            } else if (profileConnectionState == BluetoothProfile.STATE_CONNECTED) {
                connectState = BluetoothProfile.A2DP;
            } else if (profileHEALTH == BluetoothProfile.STATE_CONNECTED) {
                connectState = BluetoothProfile.HEALTH;
            }
            if (connectState != -1) {
                mBluetoothAdapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
                    @Override
                    public void onServiceConnected(int profile, BluetoothProfile proxy) {
                        List<BluetoothDevice> mDevices = proxy.getConnectedDevices();
                        mBluetoothAdapter.closeProfileProxy(profile, proxy);
                        if (mDevices != null && mDevices.size() > 0) {
                            for (BluetoothDevice mDevice : mDevices) {
                                String mDeviceName = mDevice.getName();
                                SGLog.msg(TAG + "cancelAudioBlueLink name  =" + mDeviceName);
                                if (!TextUtils.isEmpty(devName)) {
                                    if (mDeviceName.equals(devName)) {
                                        SGLog.msg(TAG + "  cancelAudioBlueLink disconnect device name: " + devName);
                                        cancelBond(mDevice);
                                        return;
                                    }
                                }
                            }
                        } else {
                            SGLog.msg(TAG + " cancelAudioBlueLink mDevices size==" + mDevices.size());
                        }
                    }

                    @Override
                    public void onServiceDisconnected(int profile) {

                    }
                }, connectState);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized because the scan timer thread can reach it on a timeout while a caller thread
     * replaces the timer.
     */
    private synchronized void cancelAutoLinkTimer() {
        if (autoLinkTimer != null) {
            SGLog.msg(TAG + " cancelAutoLinkTimer.......");
            autoLinkBTNoScanTimeCout = 0;
            autoLinkTimer.cancel();
            autoLinkTimer.purge();
            autoLinkTimer = null;
        }
    }


    /**
     * Called when the scan timer times out and from disconnectAudioBT.
     */
    private void cancelAutoConnectBle() {
        SGLog.msg(TAG + " cancel auto connect audio BT timer ......");
        autoLinkBTNoScanTimeCout = 0;
        cancelAutoLinkTimer();
    }


    /**
     * The bonding result arrives later as ACTION_BOND_STATE_CHANGED, and its BOND_BONDED case
     * calls connect.
     */
    @SuppressLint("MissingPermission")
    private void createBond() {
        if (mBluetoothDevice == null) {
            SGLog.msg(TAG + " createBond  mBluetoothDevice is null...");
            return;
        }
        SGLog.msg(TAG + "  createBond");
        mBluetoothDevice.createBond();
    }

    /**
     * removeBond is looked up by name through reflection; a failure is logged and not passed on,
     * so callers get no sign of it.
     */
    public void cancelBond(BluetoothDevice device) {
        SGLog.msg(TAG + "  cancelBond........");
        try {
            Method m = device.getClass().getMethod("removeBond", (Class[]) null);
            m.setAccessible(true);
            boolean state = (boolean) m.invoke(device, (Object[]) null);
            SGLog.msg(TAG + " cancelBond state = " + state);
        } catch (Exception e) {
            SGLog.err(TAG + "   cancelBond   " + e.toString());
            SGLog.exception(e);
        }
    }

    /**
     * Needs the proxy and a target device, and does nothing while a connect is pending. The result
     * comes back only through the A2DP connection broadcasts.
     */
    private void connect() {
        if (mBluetoothA2dp == null) {
            SGLog.msg(TAG + " connect mBluetoothA2dp is null..");
            return;
        }
        if (mBluetoothDevice == null) {
            SGLog.msg(TAG + " connect mBluetoothDevice is null..");
            return;
        }
        if (isConnecting) {
            SGLog.msg(TAG + " cancelDiscovery is timeout  device is connecting...");
            return;
        }
        // setPriority catches its own exceptions, so a failure there does not stop the connect
        // below.
        setPriority(mBluetoothDevice, 100);
        try {
            SGLog.msg(TAG + " connect.....");
            // Discovery is stopped before connecting, because an active scan on the adapter slows
            // connections.
            cancelScan();
            isConnecting = true;
            // A2DP connect is not public on BluetoothA2dp, so it is called through reflection on
            // the proxy class. If it throws, isConnecting is cleared so that a later request can
            // connect.
            Method mConnect = mBluetoothA2dp.getClass().getDeclaredMethod("connect", BluetoothDevice.class);
            mConnect.setAccessible(true);
            mConnect.invoke(mBluetoothA2dp, mBluetoothDevice);

        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            SGLog.msg(TAG + " connect exception:" + e);
            e.printStackTrace();
            isConnecting = false;
        }
    }

    /**
     * Timers and isConnecting are reset before the null checks, so auto-linking and polling stop
     * even when there is no proxy or device.
     */
    public void disconnectAudioBT() {
        cancelScan();
        cancelAutoConnectBle();
        isConnecting = false;
        cancelAudioBlueStateTimer();
        if (mBluetoothA2dp == null) {
            SGLog.msg(TAG + " disconnect mBluetoothA2dp is null..");
            return;
        }
        if (mBluetoothDevice == null) {
            SGLog.msg(TAG + " disconnect mBluetoothDevice is null..");
            return;
        }
        setPriority(mBluetoothDevice, 0);
        // With the name cleared, the STATE_DISCONNECTED broadcast returns at its empty-name check,
        // so this disconnect does not trigger an automatic reconnect.
        DEVICE_NAME = "";
        try {
            SGLog.msg(TAG + " disconnectAudioBT....");
            Method mConnect = mBluetoothA2dp.getClass().getDeclaredMethod("disconnect", BluetoothDevice.class);
            mConnect.setAccessible(true);
            mConnect.invoke(mBluetoothA2dp, mBluetoothDevice);
            // Published state is cleared as soon as the call returns, without waiting for the
            // disconnected broadcast.
            setDisconnectValue();
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            SGLog.msg(TAG + " connect exception:" + e);
            e.printStackTrace();
        }
    }

    /**
     * Does nothing without a proxy. The hidden setPriority method is invoked through reflection,
     * and any failure is only printed.
     */
    public void setPriority(BluetoothDevice device, int priority) {
        if (mBluetoothA2dp == null) {
            return;
        }
        try {
            Method method = mBluetoothA2dp.getClass().getDeclaredMethod("setPriority", BluetoothDevice.class, int.class);
            method.invoke(mBluetoothA2dp, device, priority);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tries to remove the bond of every bonded device; a failure on one device is printed and the
     * loop goes on to the next.
     */
    @SuppressLint("MissingPermission")
    private void unPairAllDevices() {
        SGLog.msg(TAG + " unPairAllDevices");
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        for (BluetoothDevice device : pairedDevices) {
            Method m = null;
            try {
                m = device.getClass().getDeclaredMethod("removeBond");
                m.invoke(device);
            } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops discovery and releases the A2DP proxy; the adapter's enabled state is not changed
     * here.
     */
    @SuppressLint("MissingPermission")
    public void disableAdapter() {
        SGLog.msg(TAG + " disableAdapter");
        if (mBluetoothAdapter == null) {
            SGLog.msg(TAG + " disableAdapter mBluetoothAdapter is null");
            return;
        }
        cancelScan();
        mBluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, mBluetoothA2dp);
    }

    /**
     * The timer is cancelled first, so no scan-timer expiry counts against a scan that was stopped
     * here.
     */
    @SuppressLint("MissingPermission")
    private void cancelScan() {
        cancelScanTimer();
        if (mBluetoothAdapter.isDiscovering()) {
            SGLog.msg(TAG + " cancelDiscovery ....");
            mBluetoothAdapter.cancelDiscovery();
        }
    }

    /**
     * Marks the target as connected: scanning and auto-linking stop and isConnecting is cleared.
     * Every caller sets mBluetoothDevice just before calling, since its name is read below.
     */
    private void setConnectValue() {
        SGLog.msg(TAG + " audio BT is connected...........");
        cancelScan();
        cancelAutoLinkTimer();
        isConnecting = false;
        DeviceBlueLiveData.getInstance().setConnectAudioBluetooth(true);
        MirrorPreferenceHelper.isBLEConnected = true;
        MirrorPreferenceHelper.currentDeviceStat = 0;
        // Example: an empty currentDeviceVersion publishes "Unknown"; a value of "2.1" is copied
        // as is.
        if (TextUtils.isEmpty(MirrorPreferenceHelper.currentDeviceVersion)) {
            MirrorPreferenceHelper.currentBLEDeviceVersion = "Unknown";
        } else {
            MirrorPreferenceHelper.currentBLEDeviceVersion = MirrorPreferenceHelper.currentDeviceVersion;
        }
        MirrorPreferenceHelper.BLENAME = mBluetoothDevice.getName();
        sendBroadIntent();
    }

    /**
     * Resets everything setConnectValue published, and also drops the target device. The live data
     * is written only when it currently says connected; the broadcast is always sent.
     */
    private void setDisconnectValue() {
        SGLog.msg(TAG + " setDisconnectValue.....");
        mBluetoothDevice = null;
        MirrorPreferenceHelper.currentBLEDeviceVersion = "";
        MirrorPreferenceHelper.isBLEConnected = false;
        if (DeviceBlueLiveData.getInstance().isConnectAudioBluetooth()) {
            DeviceBlueLiveData.getInstance().setConnectAudioBluetooth(false);
        }
        MirrorPreferenceHelper.currentDeviceStat = -1;
        MirrorPreferenceHelper.BLENAME = "";
        sendBroadIntent();
    }

    /**
     * The intent has no extras; the state it announces is in the static fields set just before it.
     */
    public void sendBroadIntent() {
        Intent intent = new Intent();
        intent.setAction(MirrorPreferenceHelper.DEVICESTATEACTION);
        context.sendBroadcast(intent);
    }

    /**
     * Every 2 seconds, starting at once, checks the published audio state against the system's
     * connected-profile list: published disconnected while the named device is listed leads to
     * setConnectValue, and published connected while it is missing leads to setDisconnectValue.
     * Any running poll is replaced first.
     */
    public void startAudioBlueStateTimer() {
        SGLog.msg(TAG + " startAudioBlueStateTimer...........");
        cancelAudioBlueStateTimer();
        audioBlueStateTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                DeviceBlueLiveData value = DeviceBlueLiveData.getInstance().getValue();
                // Nothing is published yet: the next tick looks again.
                if (value == null) {
                    return;
                }
                // Both values are taken at the start of the tick and used later inside the
                // asynchronous proxy callback.
                boolean audioConnect = value.isConnectAudioBluetooth();
                String audioBTName = value.getAudioBluetoothID();
                try {
                    int headset = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
                    int profileConnectionState = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP);
                    int profileHEALTH = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEALTH);
                    int connectState = -1;
                    if (headset == BluetoothProfile.STATE_CONNECTED) {
                        connectState = BluetoothProfile.HEADSET;
                    } else if (profileConnectionState == BluetoothProfile.STATE_CONNECTED) {
                        connectState = BluetoothProfile.A2DP;
                    } else if (profileHEALTH == BluetoothProfile.STATE_CONNECTED) {
                        connectState = BluetoothProfile.HEALTH;
                    }
                    // When no profile reports a connection, no proxy is requested and this tick
                    // changes nothing.
                    if (connectState != -1) {
                        mBluetoothAdapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
                            @Override
                            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                                List<BluetoothDevice> devices = proxy.getConnectedDevices();
                                // Only the list is needed: each tick's proxy is let go at once.
                                mBluetoothAdapter.closeProfileProxy(profile, proxy);
                                // Keyed by device name, so when two connected devices share a
                                // name, the one listed last is kept.
                                Map<String, BluetoothDevice> map = new HashMap<>();
                                if (devices != null && devices.size() > 0) {
                                    for (BluetoothDevice mDevice : devices) {
                                        map.put(mDevice.getName(), mDevice);
                                    }
                                }
                                if (!audioConnect) {
                                    if (!TextUtils.isEmpty(audioBTName)) {
                                        if (map.containsKey(audioBTName)) {
                                            SGLog.msg(TAG + " startAudioBlueStateTimer " +
                                                    " audioBTName:" + audioBTName + " connected setConnectValue..........");
                                            BluetoothDevice bluetoothDevice = map.get(audioBTName);
                                            mBluetoothDevice = bluetoothDevice;
                                            setConnectValue();
                                        }
                                    }
                                } else {
                                    if (!TextUtils.isEmpty(audioBTName)) {
                                        if (!map.containsKey(audioBTName)) {
                                            SGLog.msg(TAG + " onServiceConnected " +
                                                    "startAudioBlueStateTimer " +
                                                    " audioBTName:" + audioBTName + " disconnected setDisconnectValue..........");
                                            setDisconnectValue();
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onServiceDisconnected(int profile) {

                            }
                        }, connectState);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        audioBlueStateTimer.schedule(timerTask, 0, 2000);
    }

    /**
     * Synchronized like the other timer cancels; called from startAudioBlueStateTimer and
     * disconnectAudioBT.
     */
    private synchronized void cancelAudioBlueStateTimer() {
        if (audioBlueStateTimer != null) {
            SGLog.msg(TAG + " cancelAudioBlueStateTimer...........");
            audioBlueStateTimer.cancel();
            audioBlueStateTimer.purge();
            audioBlueStateTimer = null;
        }
    }
}
