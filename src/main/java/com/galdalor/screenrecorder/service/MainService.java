/*
 * Runs a foreground service that keeps the mirroring process alive and feeds screen orientation
 * into shared state. On creation it publishes itself and its context through static fields, starts
 * an orientation listener that writes the raw angle into PhoneScreenUtil.curAngle, posts a
 * foreground notification on the channel it creates, gives the USB manager to both USB helpers and
 * registers a display listener. Configuration changes reconcile that angle with the reported
 * orientation and pass it to CtrlCenter to switch the screen. Start requests return sticky, and
 * destruction asks for a fresh start of the same service.
 */
package com.galdalor.screenrecorder.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.galdalor.screenrecorder.ctrl.CtrlCenter;
import com.galdalor.screenrecorder.ctrl.SGLog;
import com.galdalor.screenrecorder.ctrl.UsbHelper;
import com.galdalor.screenrecorder.ctrl.UsbHostHelper;
import com.galdalor.screenrecorder.util.DisplayUtils;
import com.galdalor.screenrecorder.util.PhoneScreenUtil;

public class MainService extends Service {
    /**
     * Shared CtrlCenter singleton, set at the end of onCreate; it is null until then, which
     * onConfigurationChanged checks before use.
     */
    public CtrlCenter ctrlCenter = null;
    /**
     * Last created instance, used by stopServiceFore; onDestroy does not clear it.
     */
    private static MainService mainService;
    private ScreenOrientationListener screenOrientationListener;
    private NotificationManager notificationManager;
    /**
     * Derived from the process id, so it is fixed for the life of the process; ScreenRecordService
     * computes its id the same way, so both use one id in one process.
     */
    private static final int NOTIFICATION_ID = android.os.Process.myPid();
    /**
     * Used both for the channel created in onCreate and for the builder in getNotification; on API
     * 26+ the two must match for the notification to post.
     */
    private String notificationId = "notification_id";
    private String notificationName = "notification_name";
    private static final String TAG = MainService.class.getSimpleName();

    @Override
    public boolean onUnbind(Intent intent) {
        SGLog.msg("on mirroring service unbind");
        return super.onUnbind(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A bare Binder with no methods, so a binding client gets no interface to call, only a
        // connection.
        return new Binder();
    }

    /**
     * Builds an empty notification for startForeground; on API 26+ it names the channel that
     * onCreate creates before this is called.
     */
    private Notification getNotification() {
        Notification.Builder builder = new Notification.Builder(this);
        if (Build.VERSION.SDK_INT >= 26) {
            builder.setChannelId(notificationId);
        }
        return builder.build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SGLog.msg("On mirror service start.");
        // The static fields are set first so getServiceContext and stopServiceFore see this
        // instance while the rest of setup runs.
        mainService = this;
        context = this;
        screenOrientationListener = new ScreenOrientationListener(MainService.this);
        screenOrientationListener.setOnOrientationChangedListener(new ScreenOrientationListener.OnOrientationChangedListener() {
            @Override
            public void onOrientationChanged(int curAngle) {
                SGLog.msg(TAG + " onOrientationChanged --orientation==" + curAngle);
                // Stores the raw sensor angle; onConfigurationChanged later reads it and may
                // overwrite it.
                PhoneScreenUtil.curAngle = curAngle;
            }
        });
        screenOrientationListener.enable();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel must exist before startForeground on API 26+, because the notification
        // refers to it by notificationId.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel notificationChannel = new NotificationChannel(notificationId, notificationName, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        startForeground(NOTIFICATION_ID, getNotification());
        // Both USB helpers get the system UsbManager before CtrlCenter is fetched.
        UsbHelper.getInstance().setUsbManager((UsbManager) (getSystemService(Context.USB_SERVICE)));
        UsbHostHelper.getInstance().setUsbManager((UsbManager) (getSystemService(Context.USB_SERVICE)));
        ctrlCenter = CtrlCenter.getInstance();
        DisplayUtils.getInstance().registerDisplayListener(this);
    }

    /**
     * Set in onCreate and cleared in onDestroy; volatile so other threads see both writes.
     */
    private static volatile Context context;

    /**
     * Returns null before the first onCreate and after onDestroy, so callers must check.
     */
    public static Context getServiceContext () {
        return context;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared first so getServiceContext stops returning the service being destroyed.
        context = null;
        if (screenOrientationListener != null) {
            screenOrientationListener.disable();
        }
        SGLog.msg("on mirroring service destroy.");
        stopForeground(true);
        // Restarts itself on destroy, so stopping the service does not end it; the API 26+ path
        // requires a new startForeground, which onCreate makes. From the background Android 12+
        // refuses the start: the system then restarts the sticky service itself.
        Intent serviceIntent = new Intent(getApplicationContext(), MainService.class);
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
        } catch (IllegalStateException e) {
            // A refused start is only logged; nothing else restarts the service from here.
            SGLog.exception(e);
        }
    }

    /**
     * Snaps the stored angle to one that matches the new orientation: landscape keeps 90 or 270
     * and turns anything else into 90, and portrait keeps 0 or 180 and turns anything else into 0.
     * For example, a switch to landscape while curAngle is 0 stores 90, but 270 stays 270.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int angle = PhoneScreenUtil.curAngle;
        String orientation = "PORTRAIT";
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (angle != 90 && angle != 270) {
                angle = 90;
            }
            orientation = "LANDSCAPE";
        } else {
            if (angle != 0 && angle != 180) {
                angle = 0;
            }
        }
        PhoneScreenUtil.curAngle = angle;
        PhoneScreenUtil.curOrientation = orientation;
        // Width and height are read only for the log line.
        int curWidth = PhoneScreenUtil.getScreenWidth();
        int curHeight = PhoneScreenUtil.getScreenHeight();
        SGLog.msg(TAG + "  onConfigurationChanged  widht=" + curWidth + ",height=" + curHeight + "--angle=" +  angle + ",orientation=" + orientation);
        if (ctrlCenter != null) {
            // Passes the reconciled angle on; this is skipped if onCreate has not yet set
            // ctrlCenter.
            ctrlCenter.statrtSwitchScreen(angle);
        }
    }

    /**
     * Drops the foreground state and notification of the last created instance without stopping
     * it; does nothing if no instance was ever created.
     */
    public static void stopServiceFore() {
        if (mainService != null) {
            mainService.stopForeground(true);
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sticky: if the process is killed, the system recreates the service and may call this
        // with a null intent, which this method ignores.
        return START_STICKY;
    }
}
