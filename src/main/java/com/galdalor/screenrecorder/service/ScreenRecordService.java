/*
 * Turns a screen-capture permission result into a MediaProjection and gives it to CtrlCenter, and
 * passes CtrlCenter connection changes on as a broadcast. The caller starts it with the result
 * code under "code" and the result intent under "data". Each start goes foreground and then asks
 * MediaProjectionManager for the projection. A null projection stops the service and asks
 * CtrlCenter's projection requester to ask again. The service listens to CtrlCenter from onCreate
 * until onDestroy, where it also removes the logo overlay.
 */
package com.galdalor.screenrecorder.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;

import com.galdalor.screenrecorder.ctrl.CtrlCenter;
import com.galdalor.screenrecorder.ctrl.MirrorPreferenceHelper;
import com.galdalor.screenrecorder.ctrl.SGLog;
import com.galdalor.screenrecorder.ui.LogoWindow;

public class ScreenRecordService extends Service implements CtrlCenter.OnIOStateListener {

    private MediaPlayer mMediaPlayer;

    private String TAG = ScreenRecordService.class.getSimpleName();
    private MediaProjectionManager mMediaProjectionManager;
    private CtrlCenter ctrlCenter;
    private NotificationManager notificationManager;
    private static final int NOTIFICATION_ID = android.os.Process.myPid();
    private String notificationId = "notification_id";
    private String notificationName = "notification_name";

    @Override
    public void onCreate() {
        super.onCreate();
        SGLog.msg(TAG + "  onCreate");
        // Registered for the whole service lifetime; onDestroy unregisters it.
        ctrlCenter = CtrlCenter.getInstance();
        ctrlCenter.registerIOStateListener(this);
        mMediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    private Notification getNotification() {
        Notification.Builder builder = new Notification.Builder(this);
        if (Build.VERSION.SDK_INT >= 26) {
            builder.setChannelId(notificationId);
        }
        return builder.build();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no permission result, so nothing is started or requested for it.
        if (intent != null) {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationChannel notificationChannel = new NotificationChannel(notificationId, notificationName, NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(notificationChannel);
            }
            // Goes foreground before getMediaProjection, because recent Android versions only
            // allow that call from a running foreground service.
            startForeground(NOTIFICATION_ID, getNotification());
            int resultCode = intent.getIntExtra("code", -1);
            Intent data = intent.getParcelableExtra("data");
            MediaProjection mMediaProjection = mMediaProjectionManager.getMediaProjection(resultCode, data);
            // A null projection means the result was not usable. The service stops and, if a
            // requester is registered, starts a new permission request.
            if (mMediaProjection == null) {
                stopSelf();
                if (ctrlCenter.getRequestProjectionInterface() != null) {
                    ctrlCenter.getRequestProjectionInterface().requestProjection();
                }
            } else {
                ctrlCenter.registerProjection(mMediaProjection);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onConnected() {
        SGLog.msg(TAG + "  Service on onConnected.");
        sendBroadcast(new Intent(MirrorPreferenceHelper.CHANGEVIEWSTATEACTION));
    }

    @Override
    public void onDisconnected() {
        SGLog.msg(TAG + " Service on disconnected.");
        // The firmware update flag is reset before the refresh broadcast, so views already see it
        // cleared.
        MirrorPreferenceHelper.isFirmwareUpdate = false;
        sendBroadcast(new Intent(MirrorPreferenceHelper.CHANGEVIEWSTATEACTION));

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SGLog.msg(TAG + "  Service onDestroy.");
        stopForeground(true);
        ctrlCenter.unregisterIOStateListener(this);
        // getInstance creates a LogoWindow if none exists; removeLogoWindow does nothing when the
        // logo is not shown.
        LogoWindow.getInstance(getApplication()).removeLogoWindow();
    }


}
