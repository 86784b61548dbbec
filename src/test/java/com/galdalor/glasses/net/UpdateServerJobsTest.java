/*
 * Tests the app's requests to its update server against an UpdateServer that runs on a temporary
 * logs folder and, depending on the test, either the shared data in stubs/ or a data folder
 * holding one app-info JSON. Each test starts one server through startServer, which also repoints
 * RetrofitClient.API_SERVICE. It then launches the home screen or calls UpgradePresenter directly
 * and polls with AppRunner.waitFor for the outcome. tearDown stops the server and resets the
 * static upgrade flag and AppRunner, since both outlive a test.
 */
package com.galdalor.glasses.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.galdalor.glasses.AppRunner;
import com.galdalor.glasses.R;
import com.galdalor.glasses.bean.AppUpgradeInfoBean;
import com.galdalor.glasses.bean.DeviceUpgradeInfoBean;
import com.galdalor.glasses.ui.main.MainActivity;
import com.galdalor.glasses.ui.upgrade.UpgradeContract;
import com.galdalor.glasses.ui.upgrade.UpgradePresenter;
import com.galdalor.screenrecorder.util.MirrFileUtil;
import com.galdalor.stubs.UpdateServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

/** The app's calls to its update server, answered by the stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class UpdateServerJobsTest {
    private static final File DATA = new File("stubs/update-server");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private UpdateServer server;
    private File logs;

    @After
    public void tearDown() {
        // server stays null when a test fails before startServer.
        if (server != null) {
            server.stop();
        }
        // APP_IS_UPGRADE is static, so a flag raised in one test would leak into the next.
        MainActivity.APP_IS_UPGRADE = false;
        AppRunner.reset();
    }

    private void startServer(File data) throws IOException {
        // A fresh logs folder per test means the upload test sees only its own uploads; newFolder
        // throws if the name already exists, so startServer may run only once per test.
        logs = tmp.newFolder("logs");
        server = new UpdateServer(data, logs, 0);
        RetrofitClient.API_SERVICE = server.url();
    }

    private File appInfoData(String json) throws IOException {
        File data = tmp.newFolder("data");
        // Written at the path the server answers for the app-info request, so this JSON takes the
        // place of the shared one.
        File appInfo = new File(data, "mirror_oss/mirror.fr/update/android_TCL-Mirroring.json");
        appInfo.getParentFile().mkdirs();
        Files.write(appInfo.toPath(), json.getBytes(StandardCharsets.UTF_8));
        return data;
    }

    @Test
    public void appUpgradeCheckFlagsANewerBuild() throws IOException {
        startServer(DATA);
        // a client for another url leaves the app's own client as it is
        RetrofitClient.getInstance();
        RetrofitClient.getInstance(server.url() + "/elsewhere/");
        AppRunner.launch();
        // Polls until the flag rises, since the check finishes in a network callback after launch.
        AppRunner.waitFor("the upgrade flag", () -> MainActivity.APP_IS_UPGRADE);
    }

    @Test
    public void appUpgradeCheckWithTheSameBuildLeavesTheFlagDown() throws IOException {
        startServer(appInfoData("{\"android\":[{\"data\":{\"versionCode\":100}}]}"));
        Activity home = AppRunner.launch();
        // Waits for the stored bean instead of the flag, because a flag that stays down gives
        // nothing to wait for; once the bean is set, the version comparison has run.
        AppRunner.waitFor("the app info", () -> AppRunner.get(home, "mAppInfoBean") != null);
        assertFalse(MainActivity.APP_IS_UPGRADE);
    }

    @Test
    public void serverErrorCodeShowsTheErrorToastAndLeavesTheFlagDown() throws IOException {
        // The errorCode has to win over versionCode 999, which would otherwise raise the flag.
        startServer(appInfoData("{\"errorCode\":\"FAILED\",\"android\":[{\"data\":{\"versionCode\":999}}]}"));
        Activity home = AppRunner.launch();
        // The toast text is the error string, a colon and the code in lower case: FAILED becomes
        // failed.
        String expected = home.getString(R.string.request_server_error) + ":failed";
        AppRunner.waitFor("the error toast", () -> ShadowToast.showedCustomToast(expected, R.id.tv_tips));
        assertFalse(MainActivity.APP_IS_UPGRADE);
        assertNull(AppRunner.get(home, "mAppInfoBean"));
    }

    /** Records what the presenter hands its view. */
    private static class RecordingView implements UpgradeContract.View {
        /**
         * Atomic because the presenter's callbacks can arrive on another thread while the test
         * thread polls.
         */
        final AtomicReference<Object> result = new AtomicReference<>();

        @Override
        public void onAppUpgradeInfo(AppUpgradeInfoBean bean) {
        }

        @Override
        public void getACBDeviceUpgradeInfo(DeviceUpgradeInfoBean bean) {
            // A null bean is recorded as the string "null" so that waitFor's non-null check still
            // sees an answer.
            result.set(bean == null ? "null" : bean);
        }

        @Override
        public void getARDeviceUpgradeInfo(DeviceUpgradeInfoBean bean) {
            result.set(bean == null ? "null" : bean);
        }

        @Override
        public void onErrorMessage(String errorMsg) {
        }

        @Override
        public void onFailure(Throwable error) {
            result.set(error);
        }
    }

    @Test
    public void deviceUpgradeInfoGivesTheNewestPackageOrNull() throws Exception {
        startServer(DATA);
        RecordingView view = new RecordingView();
        UpgradePresenter presenter = new UpgradePresenter();
        presenter.attachView(view);

        presenter.getACBDeviceUpgradeInfo(13, 1024, "1.0.0.1");
        AppRunner.waitFor("the ACB info", () -> view.result.get() != null);
        // getAndSet(null) empties the slot, so the next waitFor waits for the next answer and not
        // this one.
        DeviceUpgradeInfoBean acb = (DeviceUpgradeInfoBean) view.result.getAndSet(null);
        assertEquals("1.0.0.2", acb.getProductVersion());
        assertEquals(server.url() + "/firmware/13_1024_1.0.0.2.zip", acb.getFileUrl());
        byte[] zip = Files.readAllBytes(new File(DATA, "firmware/13_1024_1.0.0.2.zip").toPath());
        // The md5 has to match the zip's bytes on disk.
        assertEquals(UpdateServer.md5(zip), acb.getMd5Value());

        presenter.getARDeviceUpgradeInfo(14, 1047, "5");
        AppRunner.waitFor("the AR info", () -> view.result.get() != null);
        assertEquals("6", ((DeviceUpgradeInfoBean) view.result.getAndSet(null)).getProductVersion());

        // Device ids with no firmware on the server answer with a null bean.
        presenter.getACBDeviceUpgradeInfo(99, 99, "1.0.0.1");
        AppRunner.waitFor("the answer for an unknown device", () -> view.result.get() != null);
        assertEquals("null", view.result.get());
    }

    @Test
    public void fiveQuickTapsOnTheLogoUploadTheLogsAndDeleteThem() throws IOException {
        startServer(DATA);
        Activity home = AppRunner.launch();
        View logo = home.findViewById(R.id.main_logo_view);
        // A phone has been up for longer than the burst's second.
        AppRunner.idle(Duration.ofSeconds(2));
        for (int i = 0; i < 5; i++) {
            logo.performClick();
            // Runs due tasks without moving the clock, so all five taps land within one burst.
            AppRunner.idle(Duration.ZERO);
        }
        File stored = new File(logs, "GlassesMirror");
        AppRunner.waitFor("the stored logs", () -> stored.list() != null && stored.list().length > 0);
        String log = new String(Files.readAllBytes(stored.listFiles()[0].toPath()), StandardCharsets.UTF_8);
        // The burst stores exactly one file.
        assertEquals(1, stored.list().length);
        assertTrue(log.contains("start cacheLogWriteToFile"));
        // After the upload, the local file at MirrFileUtil.APK_FILE_PATH is removed and the saved
        // toast is shown.
        AppRunner.waitFor("the local logs deleted", () -> !new File(MirrFileUtil.APK_FILE_PATH).exists());
        AppRunner.waitFor("the saved toast", () -> ShadowToast.showedCustomToast("log日志已经保存到本地", R.id.tv_tips));
    }
}
