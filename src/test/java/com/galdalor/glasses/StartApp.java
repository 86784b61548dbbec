package com.galdalor.glasses;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galdalor.glasses.net.RetrofitClient;
import com.galdalor.glasses.ui.main.MainActivity;
import com.galdalor.stubs.UpdateServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * The app's start command (see README): runs the app from its launcher intent on a Robolectric
 * phone, prints what the screen in front shows and saves a screenshot of it under target/.
 * Surefire's default includes don't match its name; run it with `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class StartApp {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        UpdateServer updateServer = new UpdateServer(new File("stubs/update-server"), new File("target/update-server-logs"), 0);
        RetrofitClient.API_SERVICE = updateServer.url();
        System.out.println("== Update server stand-in at " + updateServer.url());
        Activity front = AppRunner.launch();
        for (int i = 0; i < 50; i++) {
            AppRunner.idle(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        System.out.println("== App upgrade available (MainActivity.APP_IS_UPGRADE): " + MainActivity.APP_IS_UPGRADE);
        System.out.println("== Screen in front: " + front.getClass().getName());
        printTexts(front.getWindow().getDecorView());
        File png = new File("target/screenshots/" + front.getClass().getSimpleName() + ".png");
        screenshot(front, png);
        System.out.println("== Screenshot: " + png.getAbsolutePath());
    }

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

    static void screenshot(Activity activity, File png) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
