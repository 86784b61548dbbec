/*
 * Sets up the app's shared parts when the process starts and tracks which activities are alive.
 * onCreate stores the instance for the static getters and registers lifecycle callbacks that add
 * each activity when it is created and drop it when it is destroyed. It then hands the context to
 * the preference, toast and control-center singletons, listens for USB state broadcasts and starts
 * MainService. isHaveActivity and finishAllActivity read that list from anywhere in the app.
 */
package com.galdalor.glasses;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.galdalor.glasses.ui.receiver.USBDiskReceiver;
import com.galdalor.screenrecorder.ctrl.CtrlCenter;
import com.galdalor.screenrecorder.ctrl.MirrorPreferenceHelper;
import com.galdalor.screenrecorder.ctrl.SGLog;
import com.galdalor.screenrecorder.service.MainService;
import com.galdalor.screenrecorder.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins the app's parts at start (preferences and log cache, toasts, the control center with its
 * network link, the USB unplug receiver, the main service) and keeps the list of live activities.
 */
public class MainApplication extends Application {
    /**
     * Null until onCreate runs, so getContext and getApplication return null if they are called
     * earlier.
     */
    private static MainApplication application;
    /**
     * Holds each activity from its creation until its destruction, in creation order, so an
     * activity that is still finishing stays listed.
     */
    private static final List<Activity> activities = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
        // Registered before any other setup so that every activity the app creates later is
        // tracked.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                activities.add(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                activities.remove(activity);
            }
        });
        MirrorPreferenceHelper.setContext(this);
        ToastUtil.init();
        CtrlCenter.getInstance().setContext(this);
        registerReceiver(new USBDiskReceiver(), new IntentFilter("android.hardware.usb.action.USB_STATE"));
        Intent serviceIntent = new Intent(this, MainService.class);
        // From Android O a background app must use startForegroundService, and the started service
        // must then call startForeground shortly after.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent);
        } else {
            startService(serviceIntent);
        }
        SGLog.msg("MainApplication onCreate......");
    }

    public static Context getContext() {
        return application;
    }

    public static MainApplication getApplication() {
        return application;
    }

    /**
     * Compares exact classes, so an activity of a subclass of cls does not count.
     */
    public static boolean isHaveActivity(Class<?> cls) {
        for (Activity activity : activities) {
            if (activity.getClass().equals(cls)) {
                return true;
            }
        }
        return false;
    }

    public static void finishAllActivity() {
        // Loops over a copy so that onActivityDestroyed removing entries cannot disturb the
        // iteration; activities already finishing are skipped.
        for (Activity activity : new ArrayList<>(activities)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }
}
