/*
 * Exchanges a binary message protocol with a connected display device over either a USB link or a
 * BLE link, building request packets from MSGPacket types and dispatching received frames in
 * processData. Each link first runs a sync handshake that is resent every few seconds until a
 * SyncInfoRsp arrives. That reply marks the link synced, starts a periodic live-info and
 * screen-info broadcast, and the handshake restarts if live-info replies stop. Most public senders
 * pick the link from CtrlCenter.isSyncChannel, and sendMsg drops them while that link is unsynced.
 * Received state is copied into MirrorPreferenceHelper statics and LiveData singletons, and
 * firmware images are split into chunks that a background thread sends one per acknowledgement
 * over BLE.
 */
package com.galdalor.screenrecorder.msg;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.text.TextUtils;

import com.galdalor.screenrecorder.R;
import com.galdalor.screenrecorder.bean.DeviceBlueLiveData;
import com.galdalor.screenrecorder.bean.DeviceInfoLiveData;
import com.galdalor.screenrecorder.bean.MirrorStateLiveData;
import com.galdalor.screenrecorder.ctrl.CtrlCenter;
import com.galdalor.screenrecorder.ctrl.MirrorPreferenceHelper;
import com.galdalor.screenrecorder.ctrl.SGLog;
import com.galdalor.screenrecorder.msg.MSGPacket.DetectMtuReq;
import com.galdalor.screenrecorder.msg.MSGPacket.DevSceenSetReq;
import com.galdalor.screenrecorder.msg.MSGPacket.DevSetVolume;
import com.galdalor.screenrecorder.msg.MSGPacket.DeviceInfoRsp;
import com.galdalor.screenrecorder.msg.MSGPacket.GetLogRsp;
import com.galdalor.screenrecorder.msg.MSGPacket.LiveInfoRsp;
import com.galdalor.screenrecorder.msg.MSGPacket.RemoteInfoRsp;
import com.galdalor.screenrecorder.msg.MSGPacket.ResolutionListRsp;
import com.galdalor.screenrecorder.msg.MSGPacket.RestartEncodeRsp;
import com.galdalor.screenrecorder.msg.MSGPacket.SyncInfoRsp;
import com.galdalor.screenrecorder.msg.MSGPacket.UnknownPacket;
import com.galdalor.screenrecorder.msg.MSGPacket.UpdateBLEDataReq;
import com.galdalor.screenrecorder.msg.MSGPacket.UpdateBLEReq;
import com.galdalor.screenrecorder.msg.MSGPacket.UpdateMcuData;
import com.galdalor.screenrecorder.msg.MSGPacket.UpdateMcuIAPRequest;
import com.galdalor.screenrecorder.msg.MSGPacket.UpdateMcuRequest;
import com.galdalor.screenrecorder.msg.MSGPacket.UpdateProgressRsp;
import com.galdalor.screenrecorder.ui.PublicHintDialog;
import com.galdalor.screenrecorder.util.MirrFileUtil;
import com.galdalor.screenrecorder.util.PhoneScreenUtil;
import com.galdalor.screenrecorder.util.Utils;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One shared object holds the state for both links side by side: each link has its own sync flag,
 * counters and timers, and a method tagged with MSG_TYPE_BLE or MSG_TYPE_USB touches only that
 * link's set.
 */
public class MsgProcessing {

    /**
     * These tags are compared with equals in sendMsg and processData to choose the link; with any
     * other string, sendMsg sends nothing.
     */
    public static final String MSG_TYPE_USB = "msg_usb";
    public static final String MSG_TYPE_BLE = "msg_ble";

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static MsgProcessing instance;
    /**
     * Resend timer for the BLE sync handshake; sendBLESyncInfo replaces it on every send and
     * cancelBLESyncTimer nulls it.
     */
    private Timer syncBLETimeoutTimer;
    private BLESendMsgInterface bleSendMsgInterface;
    private DeviceInfoInterface deviceInfoInterface;
    private CheckGPSOpenInterface checkGPSOpenInterface;
    private AutoConnectBleInterface autoConnectBleInterface;
    private CtrlCenter ctrlCenter;

    private int appCode = 0;

    /**
     * Becomes true in startSendBLELiveInfo once a SyncInfoRsp arrives over BLE. While it is false,
     * sendMsg drops BLE commands gated on it and processData drops every BLE packet except
     * SyncInfoRsp. bleDisConnected, resetValue and the live-info timeout clear it.
     */
    private boolean isBLESendSyncInfoOK = false;
    /**
     * Ticks of the one-second BLE sync timer since the last send; a value above 6 triggers a
     * resend.
     */
    private int syncBLETimeCount = 0;
    /**
     * Set after each periodic BLE live-info send and cleared when a LiveInfoRsp arrives, so it
     * means a reply is outstanding; the timeout timer counts only while it is true.
     */
    private boolean isBLESendLiveInfo = false;
    /**
     * One-second ticks counted with a BLE live-info reply outstanding; each LiveInfoRsp resets it
     * to 0.
     */
    private int liveInfoBLETimeoutCount = 0;

    /**
     * Written by setIsHaveBle and cleared whenever a USB sync is sent; volatile so that a write
     * made on one thread is visible to readers on other threads.
     */
    private volatile boolean deviceIsHaveBLE = false;

    private Timer bleLiveInfoTimeoutTimer;
    private Timer bleLiveTimer;

    private Timer usbLiveInfoTimeoutTimer;

    private Timer syncUSBTimeoutTimer;

    private int syncUSBTimeCount = 0;

    private boolean isUSBSendSyncInfoOK = false;

    private boolean isUSBSendLiveInfo = false;
    private int liveInfoUSBTimeoutCount = 0;

    /**
     * The last values logged by sendLiveInfo; they decide only whether a log line is written,
     * never whether the packet is sent.
     */
    private boolean lastIsOnEdit = false;
    private boolean lastIsPauseTouch = false;
    private boolean lastIsOnTest = false;
    private boolean lastIsMiracast = false;

    /**
     * Replaced through setResolutionList, which empties the previous list in place before dropping
     * it.
     */
    public List<MSGPacket.ResolutionInfo> resolutionInfoList;
    /**
     * The last width, height and angle logged by setScreenInfo; like the last* flags above, they
     * only suppress repeated log lines.
     */
    private int lastWidth = 0;
    private int lastHeight = 0;
    private int lastAngle = 0;
    private AudioManager audioManager;

    /**
     * The running firmware upload, or null. While it is non-null, a second sendBleFWBuffer call is
     * refused, and the upload thread sets it back to null when its wait loop ends.
     */
    private UpdateFWManager updateFWManager = null;
    private int lastDevState = -1;
    private int mcuUnlineCount = 0;
    private int lcdUnlineCount = 0;
    private int mcuAndLcdUnlineCount = 0;
    /**
     * The last isGlassesOnline value seen while mirroring, kept only to log changes; resetValue
     * sets it back to false.
     */
    private boolean ACBAndARState = false;
    private Timer usbLiveTimer;

    /**
     * The app version code is read once here and is sent in every SyncInfoReq.
     */
    private MsgProcessing() {
        appCode = Utils.getVersionCode(MirrorPreferenceHelper.getContext());
        ctrlCenter = CtrlCenter.getInstance();
    }

    /**
     * Builds the instance on the first call; every later call returns that same object.
     */
    public static MsgProcessing getInstance() {
        if (instance == null) {
            instance = new MsgProcessing();
        }
        return instance;
    }

    /**
     * Starts or restarts the BLE sync handshake by sending a SyncInfoReq and arming a one-second
     * timer that resends it until a SyncInfoRsp has marked the link synced. It returns at once
     * when the link is already synced. Because the method is synchronized, the cancel-and-replace
     * of the timer does not interleave with another caller or with the timer's own call back into
     * this method.
     */
    public synchronized void sendBLESyncInfo() {
        if (isBLESendSyncInfoOK) {
            SGLog.msg("sendBLESyncInfo isBLESendSyncInfoOK is OK");
            return;
        }
        SGLog.msg("sendBLESyncInfo...........");
        sendSyncInfo(MSG_TYPE_BLE, false);
        // The old timer is cancelled before the new one is stored, so within this lock only one
        // BLE sync timer is armed.
        cancelBLESyncTimer();
        syncBLETimeCount = 0;
        syncBLETimeoutTimer = new Timer();
        // The first run is immediate and later runs come every 1000 ms. The count goes 0 to 6 over
        // the first seven ticks. The eighth tick, about seven seconds after the send, sees 7 > 6
        // and resends through sendBLESyncInfo, which returns early if the reply came in meanwhile.
        syncBLETimeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (syncBLETimeCount > 6) {
                    SGLog.msg("sendBLESyncInfo  timeout...........");
                    syncBLETimeCount = 0;
                    // Timer.cancel called from inside its own task lets the current run finish, so
                    // the resend and the increment below still execute.
                    cancelBLESyncTimer();
                    sendBLESyncInfo();
                }
                syncBLETimeCount++;
            }
        }, 0, 1000);
    }

    /**
     * Cancels and discards the pending BLE sync resend and does nothing when no timer is set;
     * startSendBLELiveInfo calls it once the reply arrives, and sendBLESyncInfo calls it before
     * arming a new timer.
     */
    public synchronized void cancelBLESyncTimer() {
        if (syncBLETimeoutTimer != null) {
            SGLog.msg("cancelBLESyncTimer......");
            syncBLETimeoutTimer.cancel();
            syncBLETimeoutTimer.purge();
            syncBLETimeoutTimer = null;
        }
    }

    /**
     * Only clears the sync flag, so the next sendBLESyncInfo performs a full handshake; the cancel
     * methods stop the timers separately.
     */
    public void bleDisConnected() {
        isBLESendSyncInfoOK = false;
    }

    /**
     * Runs when a SyncInfoRsp arrives over BLE. It stops the sync resend and marks the link
     * synced. It then starts two timers: one sends live and screen info every 2000 ms, and the
     * other checks every second whether the replies have stopped.
     */
    private void startSendBLELiveInfo() {
        SGLog.msg("startSendBLELiveInfo........");
        cancelBLESyncTimer();
        isBLESendSyncInfoOK = true;
        // Any earlier pair of live timers is cancelled first, so a repeated SyncInfoRsp does not
        // leave two senders running.
        cancelBLELiveTimer();
        liveInfoBLETimeoutCount = 0;
        isBLESendLiveInfo = false;
        bleLiveTimer = new Timer();
        // Each tick sends a LiveInfoReq and a ScreenInfoReq, then marks a reply as outstanding; a
        // LiveInfoRsp in processData clears both the mark and the counter.
        bleLiveTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                sendLiveInfo(MSG_TYPE_BLE);
                setScreenInfo(MSG_TYPE_BLE, isBLESendSyncInfoOK);
                isBLESendLiveInfo = true;
            }
        }, 0, 2000);

        bleLiveInfoTimeoutTimer = new Timer();
        // Counts only while a reply is outstanding. Once the count passes 6, after seven or more
        // ticks with no LiveInfoRsp, the live timers are stopped, the link is marked unsynced and
        // the sync handshake starts again.
        bleLiveInfoTimeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (isBLESendLiveInfo) {
                    if (liveInfoBLETimeoutCount > 6) {
                        SGLog.msg("sendBLELiveInfo  timeout...........");
                        liveInfoBLETimeoutCount = 0;
                        // This cancels the timer whose task is running now; Timer.cancel lets the
                        // current task finish, so the flag reset and the new sync still run.
                        cancelBLELiveTimer();
                        isBLESendSyncInfoOK = false;
                        sendBLESyncInfo();
                    }
                    liveInfoBLETimeoutCount++;
                }
            }
        }, 0, 1000);
    }

    /**
     * Stops both the BLE live-info sender and its timeout watcher; either one may already be null.
     */
    public synchronized void cancelBLELiveTimer() {
        if (bleLiveTimer != null) {
            SGLog.msg("cancel bleLiveTimer....");
            bleLiveTimer.cancel();
            bleLiveTimer.purge();
            bleLiveTimer = null;
        }

        if (bleLiveInfoTimeoutTimer != null) {
            SGLog.msg("cancel bleLiveInfoTimeoutTimer....");
            bleLiveInfoTimeoutTimer.cancel();
            bleLiveInfoTimeoutTimer.purge();
            bleLiveInfoTimeoutTimer = null;
        }
    }

    /**
     * Reports the flag last written by setIsHaveBle or cleared by sendUSBSyncInfo.
     */
    public boolean getIsHaveBle() {
        return deviceIsHaveBLE;
    }

    public void setIsHaveBle(boolean bleState) {
        deviceIsHaveBLE = bleState;
    }

    /**
     * USB counterpart of sendBLESyncInfo, with the same seven-tick resend; it also clears
     * deviceIsHaveBLE each time it actually sends.
     */
    public synchronized void sendUSBSyncInfo() {
        if (isUSBSendSyncInfoOK) {
            SGLog.msg("sendUSBSyncInfo isUSBSendSyncInfoOK is OK");
            return;
        }
        SGLog.msg("sendUSBSyncInfo...........");
        deviceIsHaveBLE = false;
        sendSyncInfo(MSG_TYPE_USB, false);
        cancelUSBSyncTimer();
        syncUSBTimeCount = 0;
        syncUSBTimeoutTimer = new Timer();
        syncUSBTimeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (syncUSBTimeCount > 6) {
                    SGLog.msg("sendUSBSyncInfo  timeout...........");
                    syncUSBTimeCount = 0;
                    cancelUSBSyncTimer();
                    sendUSBSyncInfo();
                }
                syncUSBTimeCount++;
            }
        }, 0, 1000);
    }

    /**
     * Cancels and discards the pending USB sync resend; it does nothing when no timer is set.
     */
    public synchronized void cancelUSBSyncTimer() {
        if (syncUSBTimeoutTimer != null) {
            SGLog.msg("cancelUSBSyncTimer....");
            syncUSBTimeoutTimer.cancel();
            syncUSBTimeoutTimer.purge();
            syncUSBTimeoutTimer = null;
        }
    }

    /**
     * USB counterpart of startSendBLELiveInfo, except that the sender runs every 1000 ms. The
     * watcher therefore counts at the same rate as the sends, and a reply must arrive within about
     * seven ticks of the first unanswered send.
     */
    private void startSendUSBLiveInfo() {
        SGLog.msg("startSendUSBLiveInfo......");
        cancelUSBSyncTimer();
        isUSBSendSyncInfoOK = true;
        cancelUSBLiveTimer();
        liveInfoUSBTimeoutCount = 0;
        isUSBSendLiveInfo = false;
        usbLiveTimer = new Timer();
        usbLiveTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                sendLiveInfo(MSG_TYPE_USB);
                setScreenInfo(MSG_TYPE_USB, isUSBSendSyncInfoOK);
                isUSBSendLiveInfo = true;
            }
        }, 0, 1000);

        usbLiveInfoTimeoutTimer = new Timer();
        usbLiveInfoTimeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (isUSBSendLiveInfo) {
                    if (liveInfoUSBTimeoutCount > 6) {
                        SGLog.msg("startSendUSBLiveInfo  timeout...........");
                        liveInfoUSBTimeoutCount = 0;
                        // As on BLE, cancelling from inside the running task lets this run finish,
                        // so the handshake restarts right after.
                        cancelUSBLiveTimer();
                        isUSBSendSyncInfoOK = false;
                        sendUSBSyncInfo();
                    }
                    liveInfoUSBTimeoutCount++;
                }
            }
        }, 0, 1000);
    }

    /**
     * Stops both the USB live-info sender and its timeout watcher; either one may already be null.
     */
    public synchronized void cancelUSBLiveTimer() {
        if (usbLiveTimer != null) {
            SGLog.msg("cancel usbLiveTimer.....");
            usbLiveTimer.cancel();
            usbLiveTimer.purge();
            usbLiveTimer = null;
        }
        if (usbLiveInfoTimeoutTimer != null) {
            SGLog.msg("cancel usbLiveInfoTimeoutTimer.....");
            usbLiveInfoTimeoutTimer.cancel();
            usbLiveInfoTimeoutTimer.purge();
            usbLiveInfoTimeoutTimer = null;
        }
    }

    /**
     * Builds a SyncInfoReq that carries the app version code; isRespon is true only when answering
     * a sync request the device sent over USB. It passes true to sendMsg because the link cannot
     * be synced until this message has been answered.
     */
    private void sendSyncInfo(String msgType, boolean isRespon) {
        MSGPacket.SyncInfoReq syncInfoReq = new MSGPacket.SyncInfoReq(3, appCode, isRespon);
        byte[] buffer = syncInfoReq.toBuffer();
        sendMsg(buffer, msgType, true, "sendSyncInfo");
    }

    /**
     * Public entry point that picks USB when CtrlCenter reports the sync channel and BLE
     * otherwise; most public senders below make the same choice.
     */
    public void sendLiveInfo() {
        if (ctrlCenter.isSyncChannel()) {
            sendLiveInfo(MSG_TYPE_USB);
        } else {
            sendLiveInfo(MSG_TYPE_BLE);
        }
    }

    /**
     * Before packing, isMiracast is overwritten with isHDMIConnected, so the device receives the
     * HDMI state in that slot. The packet is sent with the gate forced open, so it goes out even
     * on an unsynced link.
     */
    private void sendLiveInfo(String msgType) {
        MirrorPreferenceHelper.isMiracast = MirrorPreferenceHelper.isHDMIConnected;
        MSGPacket.LiveInfoReq liveInfoReq = new MSGPacket.LiveInfoReq(MirrorPreferenceHelper.isOnEdit, MirrorPreferenceHelper.isPauseTouch, MirrorPreferenceHelper.isOnTest, MirrorPreferenceHelper.isMiracast);
        byte[] buffer = liveInfoReq.toBuffer();
        sendMsg(buffer, msgType, true, "sendLiveInfo");
        // Logs only when one of the four flags differs from the last logged set; the last* fields
        // are then updated so an unchanged state is not logged again on the next tick.
        if (lastIsOnEdit != MirrorPreferenceHelper.isOnEdit || lastIsPauseTouch != MirrorPreferenceHelper.isPauseTouch || lastIsOnTest != MirrorPreferenceHelper.isOnTest
                || lastIsMiracast != MirrorPreferenceHelper.isMiracast) {
            SGLog.msg("sendLiveInfo----isOnEdit==" + MirrorPreferenceHelper.isOnEdit + ",isPauseTouch==" + MirrorPreferenceHelper.isPauseTouch + ",isOnTest==" + MirrorPreferenceHelper.isOnTest + ",isMiracast==" + MirrorPreferenceHelper.isMiracast);
            lastIsOnEdit = MirrorPreferenceHelper.isOnEdit;
            lastIsPauseTouch = MirrorPreferenceHelper.isPauseTouch;
            lastIsOnTest = MirrorPreferenceHelper.isOnTest;
            lastIsMiracast = MirrorPreferenceHelper.isMiracast;
        }
    }

    public void setScreenInfo() {
        if (ctrlCenter.isSyncChannel()) {
            setScreenInfo(MSG_TYPE_USB, isUSBSendSyncInfoOK);
        } else {
            setScreenInfo(MSG_TYPE_BLE, isBLESendSyncInfoOK);
        }
    }

    /**
     * Sends the screen size and rotation angle on every call; only the log line depends on whether
     * anything changed.
     */
    private void setScreenInfo(String msgType, boolean isSyncOK) {
        int w = PhoneScreenUtil.getScreenWidth();
        int h = PhoneScreenUtil.getScreenHeight();
        // Orders the dimensions so that w is the longer side, e.g. a 1080 x 2400 reading becomes w
        // 2400, h 1080; equal sides stay as they are.
        if (w <= h) {
            int tmp = w;
            w = h;
            h = tmp;
        }
        int angle = PhoneScreenUtil.getScreenAngle();

        // huawei 华为特殊处理
        if (Build.MODEL.equals("SCM-W09") && w == 1446 && h == 767 && angle == 0) {
            // Only that exact model and reading, 1446 x 767 at angle 0, is replaced with 2560 x
            // 1600 at 90; any other size or angle passes through unchanged.
            w = 2560;
            h = 1600;
            angle = 90;
        } else if (Build.MODEL.equals("WGR-W09") || Build.MODEL.equals("Lenovo TB-J706F")) {
            // For the two listed models the angle is turned back a quarter turn (0 to 270, 180 to
            // 90, 90 to 0, 270 to 180) and then width and height are swapped, so these models send
            // w shorter than h. For example, 2000 x 1200 at 90 is sent as 1200 x 2000 at 0. Any
            // other angle is left unchanged, but the sides are still swapped.
            if (angle == 0 || angle == 180) {
                if (angle == 0) {
                    angle = 270;
                } else if (angle == 180) {
                    angle = 90;
                }
            } else if (angle == 90 || angle == 270) {
                if (angle == 90) {
                    angle = 0;
                } else if (angle == 270) {
                    angle = 180;
                }
            }
            // The log prints h as w and w as h because the swap happens on the next lines, so it
            // shows the values about to be sent.
            SGLog.msg("HUAWEI WGR-W09  angle==" + angle + ",curAngle==" + PhoneScreenUtil.getCurScreenAngle(MirrorPreferenceHelper.getContext()) + ",w=" + h + ",h=" + w);
            int tmp = w;
            w = h;
            h = tmp;
        }

        if (lastWidth != w || lastHeight != h || lastAngle != angle) {
            lastWidth = w;
            lastHeight = h;
            lastAngle = angle;
            SGLog.msg("setScreenInfo :width=" + w + ",height=" + h + ",angle=" + angle);
        }
        MSGPacket.ScreenInfoReq screenInfoReq = new MSGPacket.ScreenInfoReq(w, h, angle);
        byte[] buffer = screenInfoReq.toBuffer();
        // From the public wrapper, isSyncOK is the link's sync flag; from the live timers it is
        // the same flag read at tick time.
        sendMsg(buffer, msgType, isSyncOK, "setScreenInfo");
    }

    /**
     * Asks the device for its DeviceInfo on the current link; the DeviceInfoRsp branch of
     * processData handles the reply.
     */
    public void getDeviceInfo() {
        if (ctrlCenter.isSyncChannel()) {
            getDeviceInfo(MSG_TYPE_USB, isUSBSendSyncInfoOK);
        } else {
            getDeviceInfo(MSG_TYPE_BLE, isBLESendSyncInfoOK);
        }
    }

    private void getDeviceInfo(String msgType, boolean isSyncOK) {
        MSGPacket.DeviceInfoReq deviceInfoReq = new MSGPacket.DeviceInfoReq();
        byte[] buffer = deviceInfoReq.toBuffer();
        sendMsg(buffer, msgType, isSyncOK, "getDeviceInfo");
    }

    /**
     * Sends the phone's Bluetooth name inside a DeviceInfoReq; processData calls this when the
     * device itself sends a DeviceInfo request.
     */
    public void sendPhoneBTName(String bleName) {
        if (ctrlCenter.isSyncChannel()) {
            sendPhoneBTName(bleName, MSG_TYPE_USB, isUSBSendSyncInfoOK);
        } else {
            sendPhoneBTName(bleName, MSG_TYPE_BLE, isBLESendSyncInfoOK);
        }
    }

    private void sendPhoneBTName(String bleName, String msgType, boolean isSyncOK) {
        MSGPacket.DeviceInfoReq deviceInfoReq = new MSGPacket.DeviceInfoReq(bleName);
        byte[] buffer = deviceInfoReq.toBuffer();
        // The log tag reuses getDeviceInfo, so a dropped name send appears in the log under that
        // name.
        sendMsg(buffer, msgType, isSyncOK, "getDeviceInfo");
    }

    /**
     * Goes over BLE regardless of the current channel and straight through bleSendMsg, so it is
     * sent only while the BLE link is synced and a BLE sender is registered.
     */
    public void setMode() {
        if (isBLESendSyncInfoOK) {
            MSGPacket.SetModeReq setModeReq = new MSGPacket.SetModeReq();
            byte[] buffer = setModeReq.toBuffer();
            bleSendMsg(buffer);
        } else {
            SGLog.msg("setMode is error ,SendSyncInfo is not response...");
        }
    }

    public void setOutputResolution(int index) {
        if (ctrlCenter.isSyncChannel()) {
            setOutputResolution(index, MSG_TYPE_USB, isUSBSendSyncInfoOK);
        } else {
            setOutputResolution(index, MSG_TYPE_BLE, isBLESendSyncInfoOK);
        }
    }

    /**
     * The index is sent as given; nothing here checks its range.
     */
    private void setOutputResolution(int index, String msgType, boolean isSyncOK) {
        MSGPacket.SetResolutionReq setResolutionReq = new MSGPacket.SetResolutionReq(index);
        byte[] buffer = setResolutionReq.toBuffer();
        sendMsg(buffer, msgType, isSyncOK, "setOutputResolution");
    }

    public void sendDefinition(int definition, int fps) {
        if (ctrlCenter.isSyncChannel()) {
            sendDefinition(definition, fps, MSG_TYPE_USB, isUSBSendSyncInfoOK);
        } else {
            sendDefinition(definition, fps, MSG_TYPE_BLE, isBLESendSyncInfoOK);
        }
    }

    /**
     * definition and fps are sent unchanged in one SetDefinitionReq.
     */
    private void sendDefinition(int definition, int fps, String msgType, boolean isSyncOK) {
        MSGPacket.SetDefinitionReq setDefinitionReq = new MSGPacket.SetDefinitionReq(definition, fps);
        byte[] buffer = setDefinitionReq.toBuffer();
        sendMsg(buffer, msgType, isSyncOK, "sendDefinition");
    }

    public void setIsForceLandscape(boolean isLandscape) {
        if (ctrlCenter.isSyncChannel()) {
            setIsForceLandscape(isLandscape, MSG_TYPE_USB, isUSBSendSyncInfoOK);
        } else {
            setIsForceLandscape(isLandscape, MSG_TYPE_BLE, isBLESendSyncInfoOK);
        }
    }

    private void setIsForceLandscape(boolean isLandscape, String msgType, boolean isSyncOK) {
        MSGPacket.IsForceLandscapeReq isForceLandscapeReq = new MSGPacket.IsForceLandscapeReq(isLandscape);
        byte[] buffer = isForceLandscapeReq.toBuffer();
        sendMsg(buffer, msgType, isSyncOK, "setIsForceLandscape");
    }

    //横屏铺满
    public void setIsFullScreen(boolean isFull) {
        if (ctrlCenter.isSyncChannel()) {
            setIsFullScreen(isFull, MSG_TYPE_USB, isUSBSendSyncInfoOK);
        } else {
            setIsFullScreen(isFull, MSG_TYPE_BLE, isBLESendSyncInfoOK);
        }
    }

    private void setIsFullScreen(boolean isFull, String msgType, boolean isSyncOK) {
        MSGPacket.IsFullScreenReq isFullScreenReq = new MSGPacket.IsFullScreenReq(isFull);
        byte[] buffer = isFullScreenReq.toBuffer();
        sendMsg(buffer, msgType, isSyncOK, "setIsFullScreen");
    }

    /**
     * brightness, volume and contrast travel together in one DevSceenSetReq; the device can push
     * the same packet back, and processData stores it.
     */
    public void setDevScreens(int brightness, int volume, int contrast) {
        if (ctrlCenter.isSyncChannel()) {
            setDevScreens(brightness, volume, contrast, MSG_TYPE_USB, isUSBSendSyncInfoOK);
        } else {
            setDevScreens(brightness, volume, contrast, MSG_TYPE_BLE, isBLESendSyncInfoOK);
        }
    }

    private void setDevScreens(int brightness, int volume, int contrast, String msgType, boolean isSyncOK) {
        MSGPacket.DevSceenSetReq doSceenSetReq = new MSGPacket.DevSceenSetReq(brightness, volume, contrast);
        byte[] buffer = doSceenSetReq.toBuffer();
        sendMsg(buffer, msgType, isSyncOK, "setDevScreens");
    }

    public void sendUpdateFirmware(int type, String pa) {
        if (ctrlCenter.isSyncChannel()) {
            sendUpdateFirmware(type, pa, MSG_TYPE_USB, isUSBSendSyncInfoOK);
        } else {
            sendUpdateFirmware(type, pa, MSG_TYPE_BLE, isBLESendSyncInfoOK);
        }
    }

    /**
     * type and pa are passed unchanged into the UpdateDevFirmwareReq.
     */
    private void sendUpdateFirmware(int type, String pa, String msgType, boolean isSyncOK) {
        MSGPacket.UpdateDevFirmwareReq updateDevFirmwareReq = new MSGPacket.UpdateDevFirmwareReq(type, pa);
        byte[] buffer = updateDevFirmwareReq.toBuffer();
        sendMsg(buffer, msgType, isSyncOK, "sendUpdateFirmware");
    }

    public void sendRebootDevice() {
        if (ctrlCenter.isSyncChannel()) {
            sendRebootDevice(MSG_TYPE_USB, isUSBSendSyncInfoOK);
        } else {
            sendRebootDevice(MSG_TYPE_BLE, isBLESendSyncInfoOK);
        }
    }

    private void sendRebootDevice(String msgType, boolean isSyncOK) {
        MSGPacket.RebootDeviceReq rebootDeviceReq = new MSGPacket.RebootDeviceReq();
        byte[] buffer = rebootDeviceReq.toBuffer();
        sendMsg(buffer, msgType, isSyncOK, "sendRebootDevice");
    }

    /**
     * processData stores progress replies by type: 1 into currentBLEUpdateProgress, 2 into
     * currentMCUUpdateProgress, 3 into currentLCDUpdateProgress; other types are not stored.
     */
    public void getUpdateProgress(int type) {
        if (ctrlCenter.isSyncChannel()) {
            getUpdateProgress(type, MSG_TYPE_USB, isUSBSendSyncInfoOK);
        } else {
            getUpdateProgress(type, MSG_TYPE_BLE, isBLESendSyncInfoOK);
        }
    }

    private void getUpdateProgress(int type, String msgType, boolean isSyncOK) {
        MSGPacket.UpdateProgressReq updateProgressReq = new MSGPacket.UpdateProgressReq(type);
        byte[] buffer = updateProgressReq.toBuffer();
        sendMsg(buffer, msgType, isSyncOK, "getUpdateProgress");
    }

    public void getDeviceLog(int level, int enable, int size) {
        if (ctrlCenter.isSyncChannel()) {
            getDeviceLog(level, enable, size, MSG_TYPE_USB, isUSBSendSyncInfoOK);
        } else {
            getDeviceLog(level, enable, size, MSG_TYPE_BLE, isBLESendSyncInfoOK);
        }
    }

    /**
     * When enable is 1, two new log file paths under DEV_LOG_FILE_PATH are named from the current
     * time with the suffixes _1 and _2; any other value sends empty paths. Each path reads the
     * clock separately, so their timestamps can differ.
     */
    private void getDeviceLog(int level, int enable, int size, String msgType, boolean isSyncOK) {
        String path1 = "";
        String path2 = "";
        if (enable == 1) {
            path1 = MirrFileUtil.DEV_LOG_FILE_PATH + File.separator + "log-" + System.currentTimeMillis() + "_1.txt";
            path2 = MirrFileUtil.DEV_LOG_FILE_PATH + File.separator + "log-" + System.currentTimeMillis() + "_2.txt";
        }
        // The _2 path is passed before the _1 path.
        MSGPacket.SetLogConfigReq getLogConfigReq = new MSGPacket.SetLogConfigReq(level, enable, size, path2, path1);
        byte[] buffer = getLogConfigReq.toBuffer();

        sendMsg(buffer, msgType, isSyncOK, "getDeviceLog");
    }

    /**
     * Acts only on the USB channel; on BLE nothing is sent. Replies come back as GetWifiAPConfig
     * packets, which processData only logs.
     */
    public void getWifiAPConfig() {
        if (ctrlCenter.isSyncChannel()) {
            getWifiAPConfig(MSG_TYPE_USB, isUSBSendSyncInfoOK);
        }
    }

    /**
     * Queries value types 1, 2 and 3 in three separate messages, each gated by the same sync flag.
     */
    private void getWifiAPConfig(String msgType, boolean isSyncOK) {
        getWifiAPConfig(msgType, isSyncOK, (short) 1);
        getWifiAPConfig(msgType, isSyncOK, (short) 2);
        getWifiAPConfig(msgType, isSyncOK, (short) 3);
    }

    private void getWifiAPConfig(String msgType, boolean isSyncOK, short valueType) {
        SGLog.msg("getWifiAPConfig.....valueType:" + valueType);
        MSGPacket.GetWifiAPConfig getWifiAPConfig = new MSGPacket.GetWifiAPConfig(valueType);
        byte[] buffer = getWifiAPConfig.toBuffer();
        sendMsg(buffer, msgType, isSyncOK, "getWifiAPConfig type:" + valueType);
    }

    /**
     * Acts only on the USB channel; type and value are passed as given.
     */
    public void setWifiAPConfig(short type, byte[] value) {
        if (ctrlCenter.isSyncChannel()) {
            setWifiAPConfig(MSG_TYPE_USB, isUSBSendSyncInfoOK, type, value);
        }
    }

    private void setWifiAPConfig(String msgType, boolean isSyncOK, short type, byte[] value) {
        SGLog.msg("setWifiAPConfig....type:" + type);
        MSGPacket.SetWifiAPConfig setWifiAPConfig = new MSGPacket.SetWifiAPConfig(type, value);
        byte[] buffer = setWifiAPConfig.toBuffer();
        sendMsg(buffer, msgType, isSyncOK, "setWifiAPConfig type:" + type);
    }

    /**
     * Background thread that carries out one firmware upload. The constructor splits the image
     * into numbered data packets plus a header request. run sends the header and then waits, while
     * processData calls sendNext from the receiving thread each time the device acknowledges. The
     * shared count is the timeout budget in 100 ms steps, and every acknowledgement renews it.
     */
    private class UpdateFWManager extends Thread {
        FwType type;
        /**
         * Starts at 400 steps of 100 ms, about 40 seconds for the first acknowledgement; flush
         * lowers it to 40, about 4 seconds between later ones. It is volatile because flush writes
         * it from the receiving thread while run decrements it.
         */
        volatile int count = 400;
        /**
         * Set by interrupt so that the wait loop stops at its next check even when it was not
         * sleeping.
         */
        boolean quit = false;
        UpdateProgressListener updateProgressListener;
        /**
         * Data packets in send order. Index i holds sequence number i + 1, so an acknowledgement
         * of sequence k is answered with packets.get(k).
         */
        LinkedList<MSGPacket> packets = new LinkedList<MSGPacket>();
        MSGPacket req = null;
        int totalNum = 0;

        public void registerProgressListener(UpdateProgressListener listener) {
            this.updateProgressListener = listener;
        }

        /**
         * addr is used only for MCU and IAP images; a negative addr zeroes the per-chunk address
         * field.
         */
        private UpdateFWManager(FwType type, int addr, byte[] fw) {
            this.type = type;
            // The BLE chunk size is the packet data size minus the data header. The & 0xFC keeps
            // only the low byte rounded down to a multiple of 4, so the size never exceeds 252;
            // e.g. 150 becomes 148.
            int maxLen = MSGPacket.getDataLen() - UpdateBLEDataReq.HEAD_LEN;
            maxLen = maxLen & 0xFC;// align by 4 byte.
            SGLog.msg("update fw, type: " + type + " total len: " + fw.length + ",,,,maxleng=" + maxLen);
            if (type == FwType.FW_BLE) {
                // split buffer.
                totalNum = (fw.length + maxLen - 1) / maxLen;
                byte[] buf;
                for (int i = 0; i < totalNum; i++) {
                    // Only the last chunk can be shorter, and only when the image length is not a
                    // multiple of maxLen.
                    if (((i + 1) * maxLen) > fw.length) {
                        buf = new byte[fw.length - i * maxLen];
                        System.arraycopy(fw, i * maxLen, buf, 0, buf.length);
                    } else {
                        buf = new byte[maxLen];
                        System.arraycopy(fw, i * maxLen, buf, 0, buf.length);
                    }
                    if (i == 0) {
                        SGLog.dump(buf, 0, buf.length);
                    }
                    packets.offer(new UpdateBLEDataReq(i + 1, buf, 0, buf.length));
                }
                // The header announces the chunk count and the total length; run sends it before
                // any data.
                req = new UpdateBLEReq(totalNum, fw.length);
            } else {
                // MCU and IAP images use 50-byte payloads, each prefixed with a two-byte target
                // address, so every data buffer holds at most 52 bytes.
                maxLen = 50;
                // split buffer.
                totalNum = (fw.length + maxLen - 1) / maxLen;
                byte[] buf;
                // Advances by each chunk's payload size; e.g. addr 0x1000 gives 0x1000, 0x1032 and
                // 0x1064 for a 120-byte image split 50, 50 and 20. Only the low 16 bits reach the
                // buffer.
                int curAddr = addr;
                for (int i = 0; i < totalNum; i++) {
                    int base = 0;
                    if (((i + 1) * maxLen) > fw.length) {
                        base = fw.length - i * maxLen;
                        buf = new byte[base + 2];
                    } else {
                        base = maxLen;
                        buf = new byte[maxLen + 2];
                    }
                    // first two bytes carry the little-endian target address
                    if (curAddr < 0) {
                        // A negative start address sends zeros and never advances, so every chunk
                        // then carries address 0.
                        buf[0] = 0;
                        buf[1] = 0;
                    } else {
                        buf[0] = (byte) (curAddr & 0xFF);
                        buf[1] = (byte) ((curAddr >> 8) & 0xFF);
                        curAddr += base;
                    }
                    System.arraycopy(fw, i * maxLen, buf, 2, base);
                    // FW_MCU chunks become UpdateMcuData; the only other type that reaches this
                    // branch is FW_IAP, which uses UpdateMcuIAPData.
                    if (type == FwType.FW_MCU) {
                        packets.offer(new MSGPacket.UpdateMcuData(i + 1, buf, 0, buf.length));
                    } else {
                        packets.offer(new MSGPacket.UpdateMcuIAPData(i + 1, buf, 0, buf.length));
                    }
                }
                if (type == FwType.FW_MCU) {
                    req = new UpdateMcuRequest(addr, totalNum, fw.length);
                } else if (type == FwType.FW_IAP) {
                    req = new UpdateMcuIAPRequest(addr, totalNum, fw.length);
                }
            }
        }

        /**
         * Called after every acknowledgement to renew the timeout to about 4 seconds.
         */
        void flush() {
            count = 40;
        }

        /**
         * Handles one acknowledgement. pos is the sequence the device acknowledged, or 0 for the
         * header reply, so packets.get(pos) is the next chunk: chunk 1 after the header, chunk k +
         * 1 after chunk k. When pos equals the packet count, every chunk has been acknowledged.
         */
        void sendNext(int pos) {
            // Clearing the list sends the final acknowledgement down the success path below; with
            // 7 chunks, pos 7 clears it.
            if (pos == packets.size()) {
                packets.clear();
            }

            if (packets.isEmpty()) {
                SGLog.msg("update fw success, type: " + type);
                // Ends the wait loop, which then sets updateFWManager to null so that a new upload
                // can start.
                interrupt();
                if (updateProgressListener != null) {
                    updateProgressListener.onState(100);
                }
            } else {
                byte[] buffer = packets.get(pos).toBuffer();
                bleSendMsg(buffer);
                if (updateProgressListener != null) {
                    // Progress is the share of acknowledged chunks, e.g. pos 3 of 7 gives 42; it
                    // is capped at 99 until the success path reports 100.
                    int percent = (int) (((float) pos / totalNum) * 100);
                    updateProgressListener.onState(percent == 100 ? 99 : percent);
                }
            }
            // Renews the timeout even on success; by then the loop has already been told to quit.
            flush();
        }

        @Override
        public void interrupt() {
            quit = true;
            super.interrupt();
        }

        @Override
        public void run() {
            byte[] reqBuffer = req.toBuffer();
            SGLog.dump("send reqBuffer ", reqBuffer, 0, reqBuffer.length);
            // 需要等待reqest响应。
            bleSendMsg(reqBuffer);

            while (!quit) {
                try {
                    // count-- tests the value before decrementing, so a budget of 400 gives 400
                    // sleeps before the timeout branch runs.
                    if (count-- > 0) {
                        Thread.sleep(100);
                    } else {
                        if (updateProgressListener != null) {
                            SGLog.msg("update fw timeout.");
                            updateProgressListener.onState(-1);
                        }
                        break;
                    }
                } catch (InterruptedException e) {
                    break;
                }
            }
            SGLog.msg("exit update progress check.");
            // Clearing the field from this thread is what lets sendBleFWBuffer start another
            // upload.
            updateFWManager = null;
        }
    }

    /**
     * Receives percentages 0 to 99 while sending, 100 on success from the receiving thread, and -1
     * on timeout from the upload thread.
     */
    public interface UpdateProgressListener {
        /**
         * 发送进度
         *
         * @param progress
         */
        void onState(int progress);
    }

    public enum FwType {
        // DO NOT MODIFY!!!
        FW_BLE, FW_MCU, FW_IAP
    }

    /**
     * Starts a BLE firmware upload only when the BLE link is synced and no upload is running;
     * otherwise it only logs. The -1 address is ignored for BLE images.
     */
    public void sendBleFWBuffer(byte[] buffer, UpdateProgressListener progressListener) {
        if (isBLESendSyncInfoOK) {
            if (updateFWManager != null) {
                SGLog.msg("Don't try to start update fw twice.");
                return;
            }
            updateFWManager = new UpdateFWManager(FwType.FW_BLE, -1, buffer);
            updateFWManager.registerProgressListener(progressListener);
            updateFWManager.start();
        } else {
            SGLog.msg("sendBleFWBuffer error ,SendSyncInfo is not response...");
        }
    }

    /**
     * The single gate for outgoing commands: nothing is sent unless isSyncOK is true, and msgType
     * picks BLE or USB. name only labels the log line when the message is dropped.
     */
    private void sendMsg(byte[] buffer, String msgType, boolean isSyncOK, String name) {
        if (isSyncOK) {
            if (msgType.equals(MSG_TYPE_BLE)) {
                bleSendMsg(buffer);
            } else if (msgType.equals(MSG_TYPE_USB)) {
                usbSendMsg(buffer);
            }
        } else {
            SGLog.msg("msgType=" + msgType + " sendMsg " + name + " fail,because syncOk is false...");
        }
    }

    /**
     * Drops the buffer without notice when no BLE sender has been registered through
     * setBLESendMsgInterface.
     */
    private void bleSendMsg(byte[] buffer) {
        if (bleSendMsgInterface != null) {
            bleSendMsgInterface.sendMsg(buffer);
        }
    }

    private void usbSendMsg(byte[] buffer) {
        ctrlCenter.usbSendMsg(buffer);
    }


    /**
     * Returns the connection state to its initial values: both sync flags off, the device counters
     * and resolution list cleared, and the remote Bluetooth identity in MirrorPreferenceHelper
     * emptied. No timer is touched here.
     */
    public void resetValue() {
        ACBAndARState = false;
        lastDevState = -1;
        mcuUnlineCount = lcdUnlineCount = mcuAndLcdUnlineCount = 0;
        isBLESendSyncInfoOK = isUSBSendSyncInfoOK = false;
        setResolutionList(null);
        MirrorPreferenceHelper.remoteBleName = "";
        MirrorPreferenceHelper.remoteBleMac = "";
        MirrorPreferenceHelper.isHaveBtAudio = false;
        MirrorPreferenceHelper.remoteBlePhoneMacIsNullAndNameIsEquals = false;
    }

    /**
     * Broadcasts DEVICESTATEACTION with no extras.
     */
    public void sendBroadIntent() {
        Intent intent = new Intent(MirrorPreferenceHelper.DEVICESTATEACTION);
        MirrorPreferenceHelper.getContext().sendBroadcast(intent);
    }


    /**
     * Entry point for every received frame on either link. Frames shorter than 2 bytes are
     * ignored, parse failures are logged and dropped, and until the link is synced only
     * SyncInfoRsp is accepted. Each packet type then has its own branch; a type with no branch
     * throws a RuntimeException to the caller.
     */
    public void processData(byte[] buf, String msgType) {
        if (buf.length < 2) {
            return;
        }
        // high bit of the second byte set: response, otherwise request
        boolean reqRsp = ((buf[1] >> 7) != 0);
        // Because byte is signed, a set high bit makes the shift above yield -1 and a clear one 0,
        // so any set bit counts.
        MSGPacket pkt = null;
        try {
            pkt = MSGPacket.factory(buf, 0, buf.length);
        } catch (Exception e) {
            SGLog.dump("processData msgType=" + msgType + " is error ", buf, 0, buf.length);
            SGLog.exception(e);
        }
        if (pkt == null) {
            SGLog.msg("pkt is null....");
            return;
        }
        boolean isSyncRspOk = false;
        if (msgType.equals(MSG_TYPE_BLE)) {
            isSyncRspOk = isBLESendSyncInfoOK;
        } else if (msgType.equals(MSG_TYPE_USB)) {
            isSyncRspOk = isUSBSendSyncInfoOK;
        }
        // SyncInfoRsp must get through while the link is unsynced, because it is the packet that
        // marks the link synced.
        if (!isSyncRspOk && !(pkt instanceof SyncInfoRsp)) {
            SGLog.dump(msgType + " is not sync ----", buf, 0, buf.length);
            return;
        }
        if (pkt instanceof SyncInfoRsp) {
            if (msgType.equals(MSG_TYPE_USB)) {
                // Over USB the device may start a handshake itself. Such a request, with the high
                // bit clear, is answered with a SyncInfo response, and the link stays unsynced
                // until a real response arrives. Over BLE no such check is made.
                if (!reqRsp) {
                    SGLog.msg(msgType + " reciver Sync req.............");
                    sendSyncInfo(msgType, true);
                    return;
                }
            }
            SyncInfoRsp syncInfoRsp = (SyncInfoRsp) pkt;
            short protocolVersion = syncInfoRsp.ver;
            MirrorPreferenceHelper.currentDeviceVid = syncInfoRsp.vid;
            MirrorPreferenceHelper.currentDevicePid = syncInfoRsp.pid;
            // getDeviceModel falls back to vid.pid when no name is known, so the saved device name
            // is never empty.
            MirrorPreferenceHelper.currentDeviceType = getDeviceModel(syncInfoRsp.vid, syncInfoRsp.pid);
            MirrorPreferenceHelper.saveUseDevName(MirrorPreferenceHelper.currentDeviceType);
            MirrorPreferenceHelper.currentProtocolVersion = protocolVersion;
            SGLog.msg(msgType + " SyncInfoRsp vid=" + syncInfoRsp.vid + ",pid==" + syncInfoRsp.pid + ",deviceType==" + MirrorPreferenceHelper.currentDeviceType + ",currentProtocolVersion=" + protocolVersion);
            // Starting the live timers is what sets this link's sync flag; getDeviceInfo is then
            // passed true directly because that flag was just set.
            if (msgType.equals(MSG_TYPE_BLE)) {
                startSendBLELiveInfo();
            } else if (msgType.equals(MSG_TYPE_USB)) {
                startSendUSBLiveInfo();
            }
            getDeviceInfo(msgType, true);
        } else if (pkt instanceof LiveInfoRsp) {
            // Any LiveInfoRsp stops the link's timeout, even over BLE, where its content is
            // ignored.
            if (msgType.equals(MSG_TYPE_BLE)) {
                liveInfoBLETimeoutCount = 0;
                isBLESendLiveInfo = false;
            } else if (msgType.equals(MSG_TYPE_USB)) {
                liveInfoUSBTimeoutCount = 0;
                isUSBSendLiveInfo = false;
            }
            LiveInfoRsp state = (LiveInfoRsp) pkt;
            if (msgType.equals(MSG_TYPE_BLE)) {
                // live info content over BLE is not processed
            } else {
                // Read before the update below, so the change check can compare the stored index
                // and mode with the device's values.
                int lastResolutionIndex = MirrorPreferenceHelper.getResolutionIndex();
                int lastMode = MirrorPreferenceHelper.getMirrorMode();
                //tcl
                if (DeviceInfoLiveData.getInstance().getGlassesBoardID() != state.glassesBoardID) {
                    if (state.glassesBoardID != 0) {
                        SGLog.msg("glassesBoardID getDeviceInfo......");
                        getDeviceInfo();
                    }
                    SGLog.msg("glassesBoardID: " + state.glassesBoardID);
                    int glassesBoardID = state.glassesBoardID;
                    DeviceInfoLiveData.getInstance().setGlassesBoardID(glassesBoardID);
                    if (glassesBoardID == 1) {
                        DeviceInfoLiveData.getInstance().setArDevVid(DeviceInfoLiveData.glasses1Vid);
                        DeviceInfoLiveData.getInstance().setArDevPid(DeviceInfoLiveData.glasses1Pid);
                    } else if (glassesBoardID == 2) {
                        DeviceInfoLiveData.getInstance().setArDevVid(DeviceInfoLiveData.glasses2Vid);
                        DeviceInfoLiveData.getInstance().setArDevPid(DeviceInfoLiveData.glasses2Pid);
                    }
                }

                // Charging, battery, DFU and audio-link states are each written and logged only
                // when they differ from the stored value.
                boolean isOnCharge = DeviceInfoLiveData.getInstance().isOnCharge();
                if (isOnCharge != state.isOnCharge) {
                    SGLog.msg("tcl adapter isOnCharge: " + state.isOnCharge);
                    isOnCharge = state.isOnCharge;
                    DeviceInfoLiveData.getInstance().setOnCharge(isOnCharge);
                }

                int batteryLevel = DeviceInfoLiveData.getInstance().getBatteryLevel();
                if (batteryLevel != state.batteryLevel) {
                    SGLog.msg("batteryLevel: " + state.batteryLevel);
                    batteryLevel = state.batteryLevel;
                    DeviceInfoLiveData.getInstance().setBatteryLevel(state.batteryLevel);
                    // The hint appears on the reply where the level changes to 2 while not
                    // charging; it is not repeated while the level stays at 2.
                    if (batteryLevel == 2 && !isOnCharge) {
                        startHintDialog(MirrorPreferenceHelper.getContext().getString(R.string.low_battery_close_hint));
                    }
                }

                boolean dfuMode = DeviceInfoLiveData.getInstance().isGlassesDfuMode();
                if (dfuMode != state.isGlassesDfuMode) {
                    SGLog.msg("isGlassesDfuMode: " + state.isGlassesDfuMode);
                    dfuMode = state.isGlassesDfuMode;
                    DeviceInfoLiveData.getInstance().setGlassesDfuMode(dfuMode);
                }

                boolean isConnectAudioBlue = DeviceBlueLiveData.getInstance().isAudioBLEConn();
                if (isConnectAudioBlue != state.isAudioBLEConn) {
                    SGLog.msg("tcl glasses isAudioBLEConn: " + state.isAudioBLEConn);
                    isConnectAudioBlue = state.isAudioBLEConn;
                    DeviceBlueLiveData.getInstance().setAudioBLEConn(isConnectAudioBlue);
                }

                //判断手机链接ACB且mirroring
                if (CtrlCenter.getInstance().isMirroring()) {
                    // Only while mirroring: MirrorStateLiveData is moved between
                    // DEVICE_ACB_AND_AR_CONNECT and DEVICE_AR_DISCONNECT according to
                    // isGlassesOnline.
                    if (ACBAndARState != state.isGlassesOnline) {
                        ACBAndARState = state.isGlassesOnline;
                        SGLog.msg("isGlassesOnline : " + state.isGlassesOnline + ",glassesBoardID: " + state.glassesBoardID + ",isGlassesDfuMode: " + state.isGlassesDfuMode + ",batteryLevel: " + state.batteryLevel + ",isOnCharge: " + state.isOnCharge);
                    }
                    // A null state reads as 0. From any state other than the two connection
                    // states, the online flag alone picks the new state. From one of those two,
                    // only a flip of the flag moves to the other, so an unchanged flag sends
                    // nothing.
                    int mirrorState = 0;
                    if (MirrorStateLiveData.getInstance().getValue() != null) {
                        mirrorState = MirrorStateLiveData.getInstance().getValue().intValue();
                    }
                    //不是AR断开，不是ACBAR 都连接的状态下，会刷新状态
                    if (mirrorState != MirrorStateLiveData.DEVICE_ACB_AND_AR_CONNECT && mirrorState != MirrorStateLiveData.DEVICE_AR_DISCONNECT) {
                        SGLog.msg(" state is no DEVICE_AR_DISCONNECT and DEVICE_ACB_AND_AR_CONNECT......");
                        //判断是否ACB连接
                        if (state.isGlassesOnline) {
                            //ACB AR都连接
                            SGLog.msg("isGlassesOnline true cur state DEVICE_ACB_AND_AR_CONNECT......");
                            MirrorStateLiveData.getInstance().sendState(MirrorStateLiveData.DEVICE_ACB_AND_AR_CONNECT);
                            // Entering the both-connected state also requests device info and, on
                            // the USB channel, the Wi-Fi AP settings.
                            getDeviceInfo();
                            getWifiAPConfig();
                        } else {
                            //手机连接AR无ACB
                            SGLog.msg("isGlassesOnline false cur state DEVICE_AR_DISCONNECT......");
                            MirrorStateLiveData.getInstance().sendState(MirrorStateLiveData.DEVICE_AR_DISCONNECT);
                        }
                    } else {
                        //上次是AR 不是AcB 但是ACB连接了，还上次是AcBAR都连接，现在只连接了AR
                        if (state.isGlassesOnline && mirrorState == MirrorStateLiveData.DEVICE_AR_DISCONNECT) {
                            SGLog.msg("isGlassesOnline true ,last state DEVICE_AR_DISCONNECT, but cur state DEVICE_ACB_AND_AR_CONNECT......");
                            MirrorStateLiveData.getInstance().sendState(MirrorStateLiveData.DEVICE_ACB_AND_AR_CONNECT);
                            getDeviceInfo();
                            getWifiAPConfig();
                        } else {
                            //上次 AcBAR都连接，现在只连接AR
                            if (!state.isGlassesOnline && mirrorState == MirrorStateLiveData.DEVICE_ACB_AND_AR_CONNECT) {
                                SGLog.msg("isGlassesOnline false last state DEVICE_ACB_AND_AR_CONNECT ,but cur state DEVICE_AR_DISCONNECT......");
                                MirrorStateLiveData.getInstance().sendState(MirrorStateLiveData.DEVICE_AR_DISCONNECT);

                            }
                        }
                    }
                }
                // isFullScreen is copied on every USB LiveInfoRsp, outside the change check.
                MirrorPreferenceHelper.isFullScreen = state.isFullScreen;
                // If any listed field differs, all of them are copied and the whole state is
                // logged. isMiracast is compared but not written here, since sendLiveInfo sets it
                // from isHDMIConnected on each send.
                if (MirrorPreferenceHelper.mobileConnected != state.mobileConnected
                        || MirrorPreferenceHelper.keyboardConnected != state.keyboardConnected
                        || MirrorPreferenceHelper.gamepadConnected != state.gamepadConnected
                        || MirrorPreferenceHelper.mouseConnected != state.mouseConnected
                        || MirrorPreferenceHelper.isBLEModeIOS != state.isBLEModeIOS
                        || lastResolutionIndex != state.outputResolutionIndex
                        || lastMode != state.mirrorMode
                        || MirrorPreferenceHelper.isAoAMirror != state.isEnableAoa
                        || MirrorPreferenceHelper.isShowMapperBtnsView != state.isShowMapperBtnsView
                        || MirrorPreferenceHelper.isShowDevStatIcon != state.isShowDevStatIcon
                        || MirrorPreferenceHelper.isBleOnUpdate != state.isBleOnUpdate
                        || MirrorPreferenceHelper.isMCUOnline != state.isMCUOnline
                        || MirrorPreferenceHelper.isMCUOnUpdate != state.isMCUOnUpdate
                        || MirrorPreferenceHelper.isLCDOnline != state.isLCDOnline
                        || MirrorPreferenceHelper.isLCDOnUpdate != state.isLCDOnUpdate
                        || MirrorPreferenceHelper.isMiracast != state.isMiracast
                        || MirrorPreferenceHelper.isForceLandscape != state.isForceLandscape) {

                    MirrorPreferenceHelper.mobileConnected = state.mobileConnected;
                    MirrorPreferenceHelper.keyboardConnected = state.keyboardConnected;
                    MirrorPreferenceHelper.gamepadConnected = state.gamepadConnected;
                    MirrorPreferenceHelper.mouseConnected = state.mouseConnected;
                    MirrorPreferenceHelper.isBLEModeIOS = state.isBLEModeIOS;

                    MirrorPreferenceHelper.isBleOnUpdate = state.isBleOnUpdate;
                    MirrorPreferenceHelper.isMCUOnline = state.isMCUOnline;
                    MirrorPreferenceHelper.isMCUOnUpdate = state.isMCUOnUpdate;
                    MirrorPreferenceHelper.isLCDOnline = state.isLCDOnline;
                    MirrorPreferenceHelper.isLCDOnUpdate = state.isLCDOnUpdate;

                    MirrorPreferenceHelper.isForceLandscape = state.isForceLandscape;
                    MirrorPreferenceHelper.isAoAMirror = state.isEnableAoa;
                    MirrorPreferenceHelper.saveResolutionIndex(state.outputResolutionIndex);
                    MirrorPreferenceHelper.saveMirrorMode(state.mirrorMode);
                    MirrorPreferenceHelper.isShowDevStatIcon = state.isShowDevStatIcon;
                    MirrorPreferenceHelper.isShowMapperBtnsView = state.isShowMapperBtnsView;
                    SGLog.msg(msgType + " device state:");
                    SGLog.msg("\tmobileConnected  :" + state.mobileConnected);
                    SGLog.msg("\tkeyboardConnected:" + state.keyboardConnected);
                    SGLog.msg("\tgamepadConnected :" + state.gamepadConnected);
                    SGLog.msg("\tmouseConnected   :" + state.mouseConnected);
                    SGLog.msg("\tisBLEModeIOS     :" + state.isBLEModeIOS);
                    SGLog.msg("\tenableAoa        :" + state.isEnableAoa);
                    SGLog.msg("\tenableAoaCtrl    :" + state.isEnableAoaCtrl);
                    SGLog.msg("\toutputResolutionIndex    :" + state.outputResolutionIndex);
                    SGLog.msg("\tisShowDevStatIcon        :" + state.isShowDevStatIcon);
                    SGLog.msg("\tisShowMapperBtnsView     :" + state.isShowMapperBtnsView);
                    SGLog.msg("\tisBleOnUpdate  :" + state.isBleOnUpdate);
                    SGLog.msg("\tisMCUOnline    :" + state.isMCUOnline);
                    SGLog.msg("\tisMCUOnUpdate  :" + state.isMCUOnUpdate);
                    SGLog.msg("\tisLCDOnline    :" + state.isLCDOnline);
                    SGLog.msg("\tisLCDOnUpdate  :" + state.isLCDOnUpdate);
                    SGLog.msg("\tisEnableADB    :" + state.isEnableADB);
                    SGLog.msg("\tisForceLandscape    :" + state.isForceLandscape);
                    SGLog.msg("\tstate.isMiracast    :" + state.isMiracast + ",  MirrorPreferenceHelper.isMiracast : " + MirrorPreferenceHelper.isMiracast);
                    SGLog.msg("\tisMirrorMode    :" + state.mirrorMode);
                    SGLog.msg("\tmirrorQuality    :" + state.mirrorQuality);
                    SGLog.msg("\tisFullScreen    :" + state.isFullScreen);
                    SGLog.msg("\tisPicRecognizer    :" + state.isPicRecognizer);
                }


            }
        } else if (pkt instanceof DetectMtuReq) {
            // distinguish which is part of the data.
            byte[] data = ((DetectMtuReq) pkt).ackBuffer;
            // Used when the reply has no echo buffer or an empty one.
            int len = 118;
            if (data != null) {
                int i = 0;
                // The probe from getDetectMtu fills bytes 1, 2, 3 and onward; the echo is scanned
                // for the first break in that run, and the length is the last good value + 2, e.g.
                // an echo of 1..100 followed by a break gives 102. Bytes are signed, so no value
                // exceeds 127 and the result is at most 129.
                while (i < (data.length - 1)) {
                    if ((data[i] + 1) != data[i + 1]) {
                        len = data[i] + 2;
                        break;
                    }
                    i++;
                }
                // Reached only when no break was found; the last byte then gives the length, e.g.
                // an echo of exactly 1..60 gives 62, and a single byte 5 gives 7.
                if (i == data.length - 1) {
                    len = data[data.length - 1] + 2;
                }
            }
            MSGPacket.maxBleLen = len;
            SGLog.msg("--------get max ble packet len: " + MSGPacket.maxBleLen);
        } else if (pkt instanceof DeviceInfoRsp) {
            // A DeviceInfo request from the device, with the high bit clear, asks for the phone's
            // Bluetooth name; it is answered and nothing else is recorded.
            if (!reqRsp) {
                SGLog.msg(msgType + " reciver DeviceInfo req send phone BT name......");
                sendPhoneBTName(Utils.getPhoneBTName());
                return;
            }
            DeviceInfoRsp deviceInfoRsp = (DeviceInfoRsp) pkt;
            String remoteBleMac = deviceInfoRsp.bleMAC;
            String remoteBleName = deviceInfoRsp.bleID;
            String deviceAudioBleMac = deviceInfoRsp.audioBleMAC;
            String deviceAudioBleID = deviceInfoRsp.audioBleID;
            boolean isHaveFullScreen = MirrorPreferenceHelper.isHaveFullScreenMode = deviceInfoRsp.isHaveFullScreen;
            boolean isHaveBtAudio = MirrorPreferenceHelper.isHaveBtAudio = deviceInfoRsp.isHaveBtAudio;
            String devVer = deviceInfoRsp.devVer;
            short vid = deviceInfoRsp.vid;
            short pid = deviceInfoRsp.pid;
            // vid and pid replace the values from SyncInfoRsp only when both are positive; as
            // shorts, wire values above 32767 read as negative and are skipped.
            if (vid > 0 && pid > 0) {
                MirrorPreferenceHelper.currentDeviceVid = vid;
                MirrorPreferenceHelper.currentDevicePid = pid;
            }
            short rxVid = deviceInfoRsp.rxVid;
            short rxPid = deviceInfoRsp.rxPid;
            String rxDevVer = deviceInfoRsp.rxDevVer;
            String phoneBleID = deviceInfoRsp.phoneBleID;
            SGLog.msg(msgType + " DeviceInfoRsp txVer=" + devVer + ",txVid=" + vid + ",txPid=" + pid +
                    ",rxVer=" + rxDevVer + ",rxVid=" + rxVid + ",rxPid=" + rxPid +
                    ",bleMac=" + remoteBleMac + ",bleID=" +
                    remoteBleName + ",audioBleMAC=" + deviceAudioBleMac +
                    ",audioBleID=" + deviceAudioBleID + ",phoneBleID=" + phoneBleID +
                    ",isHaveFullScreen=" + isHaveFullScreen + ",isHaveBtAudio=" + isHaveBtAudio);
            MirrorPreferenceHelper.currentDeviceVersion = devVer;
            MirrorPreferenceHelper.currentDeviceStat = 0;
            if (msgType.equals(MSG_TYPE_USB)) {
                // LiveData is updated only for USB replies that have a positive vid and pid and a
                // non-empty version.
                if (vid > 0 && pid > 0 && !TextUtils.isEmpty(devVer)) {
                    DeviceInfoLiveData.getInstance().setDeviceVid(vid);
                    DeviceInfoLiveData.getInstance().setDevicePid(pid);
                    DeviceInfoLiveData.getInstance().setDeviceVersion(devVer);
                    String acbDevVer = "";
                    String arDevVer = "";
                    String[] deviceNumArray = devVer.trim().split("\\.");
                    if (deviceNumArray.length > 3) {
                        acbDevVer = deviceNumArray[0] + "." + deviceNumArray[1] + "." + deviceNumArray[2] + "." + deviceNumArray[3];
                        DeviceInfoLiveData.getInstance().setAcbDeviceVersion(acbDevVer);
                    }

                    if (deviceNumArray.length > 4) {
                        arDevVer = deviceNumArray[4];
                        DeviceInfoLiveData.getInstance().setArDeviceVersion(arDevVer);
                    }
                    SGLog.msg("device info vid:" + vid + ",pid: " + pid + ",devVer: " + devVer
                            + ",acbDevVer: " + acbDevVer
                            + ",arDevVer: " + arDevVer
                            + ",audio BT Name:" + deviceAudioBleID
                            + ", BT mac: " + deviceAudioBleMac);
                    // The audio Bluetooth name and MAC are written only when the reply carries one
                    // that differs from the stored one, so an empty reply never clears a stored
                    // value.
                    if (!TextUtils.isEmpty(deviceAudioBleID)) {
                        String beanDeviceAudioBleID =
                                DeviceBlueLiveData.getInstance().getAudioBluetoothID();
                        if (TextUtils.isEmpty(beanDeviceAudioBleID)
                                || (!TextUtils.isEmpty(beanDeviceAudioBleID)
                                && !beanDeviceAudioBleID.equals(deviceAudioBleID))) {
                            DeviceBlueLiveData.getInstance().setAudioBluetoothID(deviceAudioBleID);
                        }
                    }

                    if (!TextUtils.isEmpty(deviceAudioBleMac)) {
                        String beanDeviceAudioBleMac =
                                DeviceBlueLiveData.getInstance().getAudioBluetoothMac();
                        if (TextUtils.isEmpty(beanDeviceAudioBleMac)
                                || (!TextUtils.isEmpty(beanDeviceAudioBleMac)
                                && !beanDeviceAudioBleMac.equals(deviceAudioBleMac))) {
                            DeviceBlueLiveData.getInstance().setAudioBluetoothMac(deviceAudioBleMac);
                        }
                    }

                    if (DeviceBlueLiveData.getInstance().isHaveAudioBluetooth() != isHaveBtAudio) {
                        DeviceBlueLiveData.getInstance().setHaveAudioBluetooth(isHaveBtAudio);
                    }
                }
            }

        } else if (pkt instanceof UpdateProgressRsp) {
            UpdateProgressRsp progressRsp = (UpdateProgressRsp) pkt;
            int type = progressRsp.type;
            int progress = progressRsp.progress;
            // Types other than 1, 2 and 3 are ignored.
            if (type == 1) {
                MirrorPreferenceHelper.currentBLEUpdateProgress = progress;
            } else if (type == 2) {
                MirrorPreferenceHelper.currentMCUUpdateProgress = progress;
            } else if (type == 3) {
                MirrorPreferenceHelper.currentLCDUpdateProgress = progress;
            }
        } else if (pkt instanceof DevSceenSetReq) {
            // A screen setting pushed by the device is only stored; nothing is sent back.
            DevSceenSetReq doSceenSetReq = (DevSceenSetReq) pkt;
            MirrorPreferenceHelper.displayScreenBrightness = doSceenSetReq.brightness;
            MirrorPreferenceHelper.displayScreenVolume = doSceenSetReq.volume;
            MirrorPreferenceHelper.displayScreenContrast = doSceenSetReq.contrast;
            SGLog.msg(msgType + " DevSceenSetReq  brightness=" + doSceenSetReq.brightness + ",volume=" + doSceenSetReq.volume + ",contrast=" + doSceenSetReq.contrast);
        } else if (pkt instanceof RemoteInfoRsp) {
            RemoteInfoRsp usbRemoteInfoRsp = (RemoteInfoRsp) pkt;
            String remoteName = usbRemoteInfoRsp.remoteName;
            String remoteMac = usbRemoteInfoRsp.remoteMac;
            MirrorPreferenceHelper.remoteBleName = remoteName;
            MirrorPreferenceHelper.remoteBleMac = remoteMac;
            SGLog.msg(msgType + " USBRemoteInfoRsp  remoteName=" + remoteName + ",remoteMac=" + remoteMac + ",phoneBleName==" + MirrorPreferenceHelper.phoneBleName + ",phoneBleMac==" + MirrorPreferenceHelper.phoneBleMac);
            // The remote name and MAC are stored first, even when one is empty; the checks below
            // run only when both are present.
            if (TextUtils.isEmpty(remoteName) || TextUtils.isEmpty(remoteMac)) {
                return;
            }
            // do-while(false) runs once and lets break skip the remaining checks.
            do {
                String phoneMac = Utils.getPhoneBTAddressMac();
                String phoneName = Utils.getPhoneBTName();
                // Over BLE nothing is done beyond storing the name and MAC above.
                if (msgType.equals(MSG_TYPE_USB)) {
                    String remoteBTMac = DeviceBlueLiveData.getInstance().getAudioRemoteMac();
                    String remoteBTName = DeviceBlueLiveData.getInstance().getAudioRemoteName();
                    // The remote and phone identities in DeviceBlueLiveData are rewritten when the
                    // stored remote pair is missing or differs from the reply, and are left alone
                    // otherwise.
                    if (TextUtils.isEmpty(remoteBTMac)
                            || TextUtils.isEmpty(remoteBTName)) {
                        DeviceBlueLiveData.getInstance().setAudioRemoteMac(remoteMac);
                        DeviceBlueLiveData.getInstance().setAudioRemoteName(remoteName);

                        DeviceBlueLiveData.getInstance().setPhoneBluetoothMac(phoneMac);
                        DeviceBlueLiveData.getInstance().setPhoneBluetoothName(phoneName);

                    } else {
                        if (!remoteBTMac.equals(remoteMac) || !remoteBTName.equals(remoteName)) {
                            DeviceBlueLiveData.getInstance().setAudioRemoteMac(remoteMac);
                            DeviceBlueLiveData.getInstance().setAudioRemoteName(remoteName);

                            DeviceBlueLiveData.getInstance().setPhoneBluetoothMac(phoneMac);
                            DeviceBlueLiveData.getInstance().setPhoneBluetoothName(phoneName);
                        }
                    }

                    MirrorPreferenceHelper.phoneBleMac = phoneMac;
                    MirrorPreferenceHelper.phoneBleName = phoneName;
                    String hint = String.format(MirrorPreferenceHelper.getContext().getString(R.string.audio_BT_connect_timeout_hint_2), remoteName);
                    // The checks run in order and stop at the first decision. An empty phone name
                    // sets remoteBlePhoneMacIsNullAndNameIsEquals and stops. A phone name that
                    // differs from the remote name shows the hint and stops. With equal names, an
                    // empty phone MAC sets the same flag, and a different MAC shows the hint.
                    if (TextUtils.isEmpty(MirrorPreferenceHelper.phoneBleName)) {
                        SGLog.msg(msgType + " phoneBleName is null....");
                        MirrorPreferenceHelper.remoteBlePhoneMacIsNullAndNameIsEquals = true;
                        break;
                    }
                    if (!remoteName.equals(MirrorPreferenceHelper.phoneBleName)) {
                        SGLog.msg(msgType + " USBRemoteInfoRsp show phoneBleName....");
                        startHintDialog(hint);
                        break;
                    }
                    if (TextUtils.isEmpty(MirrorPreferenceHelper.phoneBleMac)) {
                        SGLog.msg(msgType + " phoneBleMac is null....");
                        MirrorPreferenceHelper.remoteBlePhoneMacIsNullAndNameIsEquals = true;
                    } else if (!remoteMac.equals(MirrorPreferenceHelper.phoneBleMac)) {
                        SGLog.msg(msgType + " USBRemoteInfoRsp show phoneBleMac....");
                        startHintDialog(hint);
                    }
                    SGLog.msg(msgType + " remoteName == " + remoteName + ",phoneBleName=" + MirrorPreferenceHelper.phoneBleName);
                }
            } while (false);
        } else if (pkt instanceof ResolutionListRsp) {
            setResolutionList(((ResolutionListRsp) pkt).list);
        } else if (pkt instanceof GetLogRsp) {
            MSGPacket.DeviceLogInfo deviceLogInfo = ((GetLogRsp) pkt).deviceLogInfo;
        } else if (pkt instanceof UpdateBLEReq ||
                pkt instanceof UpdateBLEDataReq ||
                pkt instanceof UpdateMcuData ||
                pkt instanceof UpdateMcuRequest ||
                pkt instanceof MSGPacket.UpdateMcuIAPData ||
                pkt instanceof MSGPacket.UpdateMcuIAPRequest) {
            // Header acknowledgements carry no sequence, so pos stays 0 and sendNext sends the
            // first data chunk; data acknowledgements carry the sequence just received.
            int pos = 0;
            if (pkt instanceof UpdateBLEDataReq) {
                pos = ((UpdateBLEDataReq) pkt).ackedSeq;
            } else if (pkt instanceof UpdateMcuData) {
                pos = ((UpdateMcuData) pkt).ackedSeq;
            } else if (pkt instanceof MSGPacket.UpdateMcuIAPData) {
                pos = ((MSGPacket.UpdateMcuIAPData) pkt).ackedSeq;
            }
            // A late or stray acknowledgement finds no update running.
            UpdateFWManager manager = updateFWManager;
            // The local copy keeps the null check and the call on the same object even if the
            // upload thread clears the field in between.
            if (manager != null) {
                manager.sendNext(pos);
            }
        } else if (pkt instanceof RestartEncodeRsp) {
            SGLog.msg(msgType + " receiver device restartEncode............... ");
            ctrlCenter.restartScreenRecorder();
        } else if (pkt instanceof DevSetVolume) {
            DevSetVolume devSetVolume = (DevSetVolume) pkt;
            boolean isVolumeUp = devSetVolume.isVolumeUp;
            SGLog.msg(" DevSetVolume isVolumeUp:" + isVolumeUp);
            // The phone volume changes only when board ID 1 is stored; for any other board the
            // request is only logged.
            if (DeviceInfoLiveData.getInstance().getGlassesBoardID() == 1) {
                setVolume(isVolumeUp);
            }

        } else if (pkt instanceof MSGPacket.GetWifiAPConfig) {
            MSGPacket.GetWifiAPConfig wifiAPConfig = (MSGPacket.GetWifiAPConfig) pkt;
            SGLog.msg(msgType + " GetWifiAPConfig type: " + wifiAPConfig.type + ", valueLen: " + wifiAPConfig.valueLen);
        } else if (pkt instanceof UnknownPacket) {
            SGLog.msg(msgType + " Unknown pkt, buf: " + ((UnknownPacket) pkt).val);
        } else {
            // Reached by any packet the factory returns whose type has no branch above, so a new
            // packet type in the factory needs a branch here.
            throw new RuntimeException("FIXME!!!Parse error.");
        }
    }

    /**
     * Opens PublicHintDialog with the message; Android requires FLAG_ACTIVITY_NEW_TASK to start an
     * Activity from a context that is not an Activity.
     */
    private void startHintDialog(String hint) {
        Intent dialogIntent = new Intent(MirrorPreferenceHelper.getContext(), PublicHintDialog.class);
        dialogIntent.putExtra(PublicHintDialog.KEY_HINT_MSG, hint);
        dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MirrorPreferenceHelper.getContext().startActivity(dialogIntent);
    }

    /**
     * Fetches the AudioManager on first use, then moves the music stream one step up or down and
     * plays the feedback sound.
     */
    private void setVolume(boolean isUp) {
        if (audioManager == null) {
            audioManager = (AudioManager) (MirrorPreferenceHelper.getContext().getSystemService(Context.AUDIO_SERVICE));
        }
        if (isUp) {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_PLAY_SOUND);
        } else {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_PLAY_SOUND);
        }
    }

    /**
     * Compares only the segment after the last dot of each string, e.g. a.b.7 and x.7 count as
     * equal. Empty input gives false. So does a string of dots alone, which splits to an empty
     * array and throws inside the try.
     */
    private boolean isEqualsRXDeviceBlue(String rxNordicePath, String nordicePath) {
        SGLog.msg("isEquestRXDeviceBlue ,devNewVersion:" + rxNordicePath + " ,devCurVersion:" + nordicePath);
        if (TextUtils.isEmpty(rxNordicePath) || TextUtils.isEmpty(nordicePath)) {
            return false;
        }
        try {
            String[] bleUpdatePathCurArray = rxNordicePath.split("\\.");
            String[] bleUpdatePathNewArray = nordicePath.split("\\.");
            int bleUpdatePathCurLen = bleUpdatePathCurArray.length;
            int bleUpdatePathNewLen = bleUpdatePathNewArray.length;
            String bleUpdatePathCurChar = bleUpdatePathCurArray[bleUpdatePathCurLen - 1];
            String bleUpdatePathNewChar = bleUpdatePathNewArray[bleUpdatePathNewLen - 1];
            if (!TextUtils.isEmpty(bleUpdatePathCurChar) && !TextUtils.isEmpty(bleUpdatePathNewChar)) {
                if (bleUpdatePathCurChar.equals(bleUpdatePathNewChar)) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            SGLog.err("isNeedUpgradeRXDeviceBlue is error  " + e.getMessage());
            SGLog.exception(e);
        }
        return false;
    }

    /**
     * The previous list is emptied in place before the new one is stored, so a list obtained
     * earlier from getResolutionInfoList becomes empty; passing null leaves no list.
     */
    public void setResolutionList(List<MSGPacket.ResolutionInfo> list) {
        if (resolutionInfoList != null) {
            resolutionInfoList.clear();
            resolutionInfoList = null;
        }
        this.resolutionInfoList = list;
    }

    public List<MSGPacket.ResolutionInfo> getResolutionInfoList() {
        return resolutionInfoList;
    }


    /**
     * Sends an MTU probe over BLE whose payload counts 1, 2, 3 and onward, up to defMtu minus the
     * header length. The (byte) cast wraps values above 127 to negatives, e.g. 128 becomes -128.
     * The DetectMtuReq branch of processData measures the echo.
     */
    public void getDetectMtu() {
        int len = MSGPacket.defMtu - MSGPacket.DetectMtuReq.HEAD_LEN;
        byte[] buf = new byte[len];
        for (int i = 0; i < buf.length; i++) {
            buf[i] = (byte) (i + 1);
        }
        MSGPacket.DetectMtuReq req = new MSGPacket.DetectMtuReq(buf);
        bleSendMsg(req.toBuffer());
    }

    //ver 比val 旧返回true 反之false
    private boolean isOldDeviceVer(String ver, String val) {
        try {
            String[] verArray = ver.split("\\.");
            String[] valArray = val.split("\\.");
            for (int i = 0; i < verArray.length; i++) {
                //ver长，val短
                if (i == valArray.length) {
                    return false;
                }
                int verNum = Integer.parseInt(verArray[i]);
                int valNum = Integer.parseInt(valArray[i]);
                //ver>val 新
                if (verNum > valNum) {
                    return false;
                }
                //ver<val 旧
                if (verNum < valNum) {
                    return true;
                }
            }
        } catch (Exception e) {
            SGLog.err("isOldDeviceVer is error  " + e.getMessage());
            SGLog.exception(e);
        }
        return true;
    }


    /**
     * Uses the known name for the vid and pid and falls back to vid.pid, e.g. vid 1 and pid 2 give
     * 1.2.
     */
    private String getDeviceModel(int deviceVid, int devicePid) {
        String deviceModel = MirrorPreferenceHelper.getDeviceName(deviceVid, devicePid);
        if (TextUtils.isEmpty(deviceModel)) {
            deviceModel = deviceVid + "." + devicePid;
        }
        return deviceModel;
    }


    /**
     * Registers the BLE transport that bleSendMsg uses; until it is set, every BLE send is
     * dropped.
     */
    public void setBLESendMsgInterface(BLESendMsgInterface bleSendMsgInterface) {
        this.bleSendMsgInterface = bleSendMsgInterface;
    }

    public void setDeviceInfoInterface(DeviceInfoInterface deviceInfoInterface) {
        this.deviceInfoInterface = deviceInfoInterface;
    }

    public void setCheckGPSOpenInterface(CheckGPSOpenInterface checkGPSOpenInterface) {
        this.checkGPSOpenInterface = checkGPSOpenInterface;
    }

    public void setAutoConnectBleInterface(AutoConnectBleInterface autoConnectBleInterface) {
        this.autoConnectBleInterface = autoConnectBleInterface;
    }

    /**
     * Callback that carries one encoded packet onto the BLE link; every BLE send in this class,
     * including firmware chunks, goes through it.
     */
    public interface BLESendMsgInterface {
        void sendMsg(byte[] b);
    }

    public interface DeviceInfoInterface {
        void devInfo();
    }

    public interface CheckGPSOpenInterface {
        void checkGps();
    }

    public interface AutoConnectBleInterface {
        void connectBLE(String deviceBleMAC, String deviceBleName,
                        String phoneBleID);

        void connectBlueAudio(String deviceBleMAC, String deviceBleName, String phoneBlueID);
    }
}
