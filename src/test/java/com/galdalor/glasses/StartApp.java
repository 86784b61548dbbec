/*
 * Starts an UpdateServer and points RetrofitClient.API_SERVICE at it, creates a TouchHelperStandIn
 * and a GlassesStandIn, then drives the app through AppRunner from launch to mirroring, printing
 * each step. The order matters: permissions and Bluetooth are set before launch, the first-use
 * hint is dismissed, the glasses connect, and only then is consent given. idleSeconds advances the
 * Robolectric looper and real time together, printTexts walks the front screen's views, and
 * screenshot renders them to a PNG. The finally block stops everything that was started and clears
 * AppRunner state last.
 */
package com.galdalor.glasses;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galdalor.glasses.net.RetrofitClient;
import com.galdalor.glasses.ui.main.MainActivity;
import com.galdalor.screenrecorder.bean.DeviceBlueLiveData;
import com.galdalor.screenrecorder.ctrl.CtrlCenter;
import com.galdalor.screenrecorder.ui.PublicHintDialog;
import com.galdalor.stubs.BluetoothRadioStandIn;
import com.galdalor.stubs.GlassesStandIn;
import com.galdalor.stubs.TouchHelperStandIn;
import com.galdalor.stubs.UpdateServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * The app's start command (see README): starts the update-server, glasses and touch-helper
 * stand-ins and switches the phone's Bluetooth on, runs the app from its launcher intent on a Robolectric phone, plays the user's part
 * (grants the permissions and the screen-capture consent), prints what the screen in front shows
 * and saves a screenshot of it under target/.
 * Surefire's default includes don't match its name; run it with `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class StartApp {

    @Test
    public void run() throws Exception {
        UpdateServer updateServer = new UpdateServer(new File("stubs/update-server"), new File("target/update-server-logs"), 0);
        // This is set before launch, so every request the app makes goes to this server.
        RetrofitClient.API_SERVICE = updateServer.url();
        System.out.println("== Update server stand-in at " + updateServer.url());
        TouchHelperStandIn touchHelper = new TouchHelperStandIn();
        GlassesStandIn glasses = new GlassesStandIn();
        try {
            AppRunner.grantPermissions();
            BluetoothRadioStandIn.switchOn();
            // launch returns the screen in front, which is the first-use hint rather than the home
            // screen when the hint is due.
            Activity front = AppRunner.launch();
            idleSeconds(2);
            if (front instanceof PublicHintDialog) {
                System.out.println("== Hint shown: " + ((TextView) front.findViewById(R.id.dialog_hint_txt)).getText() + " (tapping OK)");
                front.findViewById(R.id.dialog_confirm_btn).performClick();
                // After the OK tap, front is read again as the home screen, so the consent and the
                // printout below use it.
                front = AppRunner.find(MainActivity.class);
            }
            System.out.println("== App upgrade available (MainActivity.APP_IS_UPGRADE): " + MainActivity.APP_IS_UPGRADE);
            System.out.println("== Glasses stand-in connects to 127.0.0.1:" + GlassesStandIn.LINK_PORT);
            glasses.connect(GlassesStandIn.LINK_PORT);
            // Delivers RESULT_OK to front as the answer to its screen-capture request, as the
            // user's accept would; the four seconds that follow let mirroring start before its
            // state is printed.
            AppRunner.answerConsent(front, Activity.RESULT_OK);
            System.out.println("== Screen-capture consent given");
            idleSeconds(4);
            System.out.println("== Mirroring (CtrlCenter.isMirroring()): " + CtrlCenter.getInstance().isMirroring());
            System.out.println("== Glasses' Bluetooth audio linked: " + DeviceBlueLiveData.getInstance().isConnectAudioBluetooth());
            // Sends a touch from the glasses' side, then idles a second so the app has handled it
            // before the screen is read.
            glasses.touch(1, (short) 120, (short) 240, true);
            idleSeconds(1);
            System.out.println("== Screen in front: " + front.getClass().getName());
            printTexts(front.getWindow().getDecorView());
            File png = new File("target/screenshots/" + front.getClass().getSimpleName() + ".png");
            screenshot(front, png);
            System.out.println("== Screenshot: " + png.getAbsolutePath());
        } finally {
            // These run even when a step above throws, and AppRunner.reset comes after every
            // server and link is stopped.
            glasses.close();
            touchHelper.stop();
            updateServer.stop();
            AppRunner.reset();
        }
    }

    /**
     * Runs seconds*10 rounds of 100 ms looper time plus a 100 ms real sleep: 2 gives 20 rounds,
     * about 2 s of each, so work on other threads can progress while posted tasks run.
     */
    private static void idleSeconds(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10; i++) {
            AppRunner.idle(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    /**
     * Prints, depth first, every visible TextView that has text, prefixed by its id's entry name
     * when it has an id; a view that isn't VISIBLE is skipped along with all its children.
     */
    static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId()) + ": ";
            System.out.println("   " + id + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    /**
     * The decor view must already have a non-zero size, because createBitmap rejects a zero width
     * or height.
     */
    static void screenshot(Activity activity, File png) throws IOException {
        View root = activity.getWindow().getDecorView();
        // Lay the tree out again at its size, as the next frame would, so that the screenshot shows
        // the texts and views changed since the last layout.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
