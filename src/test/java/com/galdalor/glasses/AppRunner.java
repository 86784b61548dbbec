package com.galdalor.glasses;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import com.galdalor.glasses.ui.main.MainActivity;
import com.galdalor.screenrecorder.bean.DeviceBlueLiveData;
import com.galdalor.screenrecorder.bean.DeviceInfoLiveData;
import com.galdalor.screenrecorder.bean.MirrorStateLiveData;
import com.galdalor.screenrecorder.ctrl.CtrlCenter;
import com.galdalor.screenrecorder.ctrl.MirrorPreferenceHelper;
import com.galdalor.screenrecorder.msg.MsgProcessing;
import com.galdalor.stubs.GlassesStandIn;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as the launcher does and follows the activities it opens.
 */
public final class AppRunner {

    /** The activities this run started, in order. */
    public static final List<Activity> STARTED = new ArrayList<>();
    /**
     * Kept so close can drive the lifecycle of the activities start made.
     */
    private static final List<ActivityController<? extends Activity>> CONTROLLERS = new ArrayList<>();

    private AppRunner() {
    }

    /** The last started activity of the class. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T find(Class<T> cls) {
        // Searches backwards so the newest wins. isInstance also matches subclasses.
        for (int i = STARTED.size() - 1; i >= 0; i--) {
            if (cls.isInstance(STARTED.get(i))) {
                return (T) STARTED.get(i);
            }
        }
        return null;
    }

    /** Starts the launcher activity and returns the activity in front once the start settles. */
    public static Activity launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // MainApplication asked for MainService, which Robolectric only records. It runs here so
        // the service exists before the first screen.
        runStartedServices();
        Activity front = start(launcher);
        Intent next;
        // Follows the app's own activities in a chain. The first intent for another package is
        // taken off the queue and not followed.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && isOwnActivity(context, next)) {
            front = start(next);
        }
        return front;
    }

    /** The activities the app asked to start since the last look, in order. */
    public static List<Intent> startedIntents() {
        List<Intent> intents = new ArrayList<>();
        Intent next;
        // Each intent is removed as it is read, so a later call sees only newer ones.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            intents.add(next);
        }
        return intents;
    }

    /** Of those, the first whose string extra has the value, or null. */
    public static Intent startedWith(String key, String value) {
        // Drains all pending intents, including those after the match.
        for (Intent intent : startedIntents()) {
            if (value.equals(intent.getStringExtra(key))) {
                return intent;
            }
        }
        return null;
    }

    /** Of those, the first that opens an activity of the class, or null. */
    public static Intent startedOf(Class<? extends Activity> cls) {
        // Drains all pending intents, including those after the match.
        for (Intent intent : startedIntents()) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** Closes the activity as the system does when the user leaves it: pause, stop, destroy. */
    public static void close(Activity activity) {
        // Only activities started through start can be closed. Any other is ignored.
        for (ActivityController<? extends Activity> controller : CONTROLLERS) {
            if (controller.get() == activity) {
                controller.pause().stop().destroy();
            }
        }
    }

    /** Plays the system's part for the services the app asked to start: creates and starts them. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                // The intent must name its component, or this throws NullPointerException.
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                // flags 0, startId 1.
                Robolectric.buildService(cls, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Waits for the screen-capture consent request and answers it as the user does. */
    public static void answerConsent(Activity home, int consent) {
        // Built only to learn the component of the system's consent screen.
        Intent capture = ((MediaProjectionManager) home.getSystemService(Context.MEDIA_PROJECTION_SERVICE)).createScreenCaptureIntent();
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        waitFor("the consent request", () -> {
            ShadowActivity.IntentForResult next;
            // Requests for other activities are taken off the queue and dropped.
            while ((next = shadowOf(home).getNextStartedActivityForResult()) != null) {
                if (capture.getComponent().equals(next.intent.getComponent())) {
                    request[0] = next;
                    return true;
                }
            }
            return false;
        });
        // consent is the result code, e.g. Activity.RESULT_OK to allow.
        shadowOf(home).receiveResult(request[0].intent, consent, new Intent());
        // Runs any service the answer led the app to start.
        runStartedServices();
    }

    /** Plays the user who grants every permission the app asks for. */
    public static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MainActivity.Permissions);
        // Drawing over other apps is not a runtime permission, so it is set apart.
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** Creates, starts and resumes the activity an intent names. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup runs create, start, postCreate, resume and visible.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            CONTROLLERS.add(controller);
            Activity activity = controller.get();
            STARTED.add(activity);
            // ZERO runs only tasks already due, without moving the clock.
            idle(Duration.ZERO);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isOwnActivity(Context context, Intent intent) {
        return intent.getComponent() != null && context.getPackageName().equals(intent.getComponent().getPackageName());
    }

    /**
     * Runs the main looper, letting real time pass for the app's other threads, until the
     * condition holds; fails after ten seconds.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, 10, condition);
    }

    /** The same, for jobs that take the app longer: fails after the given seconds. */
    public static void waitFor(String what, int seconds, BooleanSupplier condition) {
        // The long multiply avoids int overflow. 10 seconds gives 10,000 ms.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // The looper's clock moves 50 ms while the app's real threads get 50 ms of wall time.
            idle(Duration.ofMillis(50));
            sleep(50);
        }
    }

    /** Runs the main looper for the given time, as the phone would. */
    public static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /**
     * Robolectric runs every test in one process, where the app's singletons would outlive the
     * app: stops the control center's threads (freeing its port), the recorder, the audio link's and
     * the message timers,
     * the app's pending server calls and the USB helpers, and drops
     * the singletons so that the next test's MainApplication starts them anew.
     */
    public static void reset() {
        STARTED.clear();
        CONTROLLERS.clear();
        CtrlCenter ctrlCenter = (CtrlCenter) getStatic(CtrlCenter.class, "instance");
        // Nothing to stop if the center or its link thread was never made.
        if (ctrlCenter != null && get(ctrlCenter, "netHelper") != null) {
            Thread netHelper = (Thread) get(ctrlCenter, "netHelper");
            // Closing the sockets wakes a blocking accept or read, which an interrupt does not.
            for (String socket : new String[]{"serverSocket", "clientSocket"}) {
                try {
                    ((java.io.Closeable) get(netHelper, socket)).close();
                } catch (Exception e) {
                    // not open
                }
            }
            // The link thread clears its quit flag at the start of its run, which undoes an
            // interrupt that came before; it stops by leaving its loop, closing its listening
            // socket and parking in its looper.
            stop(netHelper, () -> !netHelper.isAlive() || parkedInLooper(netHelper));
            // The center is itself a thread.
            stop(ctrlCenter);
            Thread recorder = (Thread) get(ctrlCenter, "recorder");
            if (recorder != null) {
                stop(recorder);
            }
            if (ctrlCenter.blueAudioManager != null) {
                ctrlCenter.blueAudioManager.disconnectAudioBT();
            }
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // The name must match exactly, trailing dot included.
                if (thread.getName().equals("ctrlCenter timer worker.")) {
                    stop(thread);
                }
            }
        }
        okhttp3.OkHttpClient http = (okhttp3.OkHttpClient) getStatic(com.galdalor.glasses.net.RetrofitClient.class, "okHttpClient");
        if (http != null) {
            // Cancels calls in flight and drops pooled connections, so none reach the next test.
            http.dispatcher().cancelAll();
            http.connectionPool().evictAll();
        }
        MsgProcessing msgProcessing = (MsgProcessing) getStatic(MsgProcessing.class, "instance");
        if (msgProcessing != null) {
            msgProcessing.cancelUSBSyncTimer();
            msgProcessing.cancelUSBLiveTimer();
        }
        // These helpers are threads. They are stopped before their fields are nulled below, or
        // they would keep running unreachable.
        for (String name : new String[]{"com.galdalor.screenrecorder.ctrl.UsbHelper:instance",
                "com.galdalor.screenrecorder.ctrl.UsbHostHelper:usbHostHelper"}) {
            String[] parts = name.split(":");
            Thread helper = (Thread) getStatic(load(parts[0]), parts[1]);
            if (helper != null) {
                stop(helper);
            }
        }
        // Entries are "class:field" after "com.galdalor.". A misspelt field makes getDeclaredField
        // throw.
        for (String name : new String[]{"screenrecorder.ctrl.CtrlCenter:instance",
                "screenrecorder.ctrl.UsbHelper:instance", "screenrecorder.ctrl.UsbHostHelper:usbHostHelper",
                "screenrecorder.msg.MsgProcessing:instance", "screenrecorder.util.ToastUtil:instance",
                "screenrecorder.util.DisplayUtils:instance", "screenrecorder.ui.LogoWindow:instance",
                "glasses.log.UploadLogManage:instance", "glasses.ui.upgrade.app.AppUpgradeManage:instance",
                "glasses.ui.upgrade.device.DeviceUpgradeManage:instance"}) {
            String[] parts = name.split(":");
            setStatic(load("com.galdalor." + parts[0]), parts[1], null);
        }
        // A static flag that would otherwise outlive the test.
        MirrorPreferenceHelper.DEVICE_IS_UPGRADEING = false;
        // ButterKnife re-enables clicks from a main-looper post, which the next test's looper drops.
        setStatic(butterknife.internal.DebouncingOnClickListener.class, "enabled", true);
        // These singletons survive the reset, so their values are cleared for the next test's
        // observers.
        MirrorStateLiveData.getInstance().setValue(null);
        DeviceInfoLiveData.getInstance().clearDeviceInfo();
        DeviceBlueLiveData.getInstance().clearDeviceBlueInfo();
        // Binding the port proves it is free.
        try (ServerSocket probe = new ServerSocket(GlassesStandIn.LINK_PORT)) {
            // free for the next test's app
        } catch (IOException e) {
            throw new AssertionError("the link port " + GlassesStandIn.LINK_PORT + " is still held after the reset", e);
        }
    }

    private static void stop(Thread thread) {
        stop(thread, () -> !thread.isAlive());
    }

    /**
     * Interrupts the thread until it has stopped (code that it runs may swallow an interrupt);
     * fails if it has not within ten seconds.
     */
    private static void stop(Thread thread, BooleanSupplier stopped) {
        // Ten seconds, checked every 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!stopped.getAsBoolean() && System.currentTimeMillis() < end) {
            thread.interrupt();
            sleep(20);
        }
        if (!stopped.getAsBoolean()) {
            AssertionError error = new AssertionError("the app's thread " + thread.getName() + " did not stop; it is at:");
            // Carries the stuck thread's stack to show where it hangs.
            error.setStackTrace(thread.getStackTrace());
            throw error;
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt of the test thread while sleeping fails the test.
            throw new IllegalStateException(e);
        }
    }

    private static boolean parkedInLooper(Thread thread) {
        for (StackTraceElement element : thread.getStackTrace()) {
            // Parked means the stack is inside Looper.loop, waiting for messages.
            if (element.getClassName().equals("android.os.Looper") && element.getMethodName().equals("loop")) {
                return true;
            }
        }
        return false;
    }

    private static Class<?> load(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Object get(Object target, String name) {
        try {
            // Only fields declared on the runtime class itself, not on its superclasses.
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object getStatic(Class<?> cls, String name) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setStatic(Class<?> cls, String name, Object value) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
