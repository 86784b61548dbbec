package com.galdalor.glasses.ui.upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galdalor.glasses.AppRunner;
import com.galdalor.glasses.bean.DeviceUpgradeInfoBean;
import com.galdalor.glasses.ui.upgrade.device.DeviceUpgradeManage;
import com.galdalor.screenrecorder.util.Hex2Bin;
import com.galdalor.screenrecorder.util.StorageUtils;
import com.galdalor.stubs.UpdateServer;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** The rules an upgrade rests on: which version is newer, and which download is kept. */
@RunWith(RobolectricTestRunner.class)
public class DeviceUpgradeRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        AppRunner.reset();
    }

    @Test
    public void newerVersionComparison() {
        // The first argument is the candidate and the second the current version; true means the
        // first is strictly newer, so equal strings give false.
        assertTrue(DeviceUpgradeManage.isNeedUpgradeDevice("1.0.0.2", "1.0.0.1"));
        assertTrue(DeviceUpgradeManage.isNeedUpgradeDevice("1.1.0.0", "1.0.9.9"));
        assertFalse(DeviceUpgradeManage.isNeedUpgradeDevice("1.0.0.1", "1.0.0.2"));
        assertFalse(DeviceUpgradeManage.isNeedUpgradeDevice("1.0.0.1", "1.0.0.1"));
        // An extra trailing part makes a version newer, and "10" beating "9" shows the parts
        // compare as numbers, not as text.
        assertTrue(DeviceUpgradeManage.isNeedUpgradeDevice("1.0.0.1.1", "1.0.0.1"));
        assertTrue(DeviceUpgradeManage.isNeedUpgradeDevice("10", "9"));
        // An empty current version, or a part that is not a number, must give false rather than an
        // upgrade.
        assertFalse(DeviceUpgradeManage.isNeedUpgradeDevice("6", ""));
        assertFalse(DeviceUpgradeManage.isNeedUpgradeDevice("x.1", "1.0"));
    }

    @Test
    public void hexFirmwareWithLfLinesConvertsAndNeedsItsHeaderRecord() {
        // Three records split by bare LF characters; hexToBinCH579 must return the eight data
        // bytes they carry, in order.
        byte[] hex = ":0400000001020304F2\n:0400040005060708DE\n:00000001FF\n".getBytes(StandardCharsets.US_ASCII);
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}, Hex2Bin.hexToBinCH579(hex));
        // Without the opening record the first file has, hexToBin called with true must give null
        // rather than bytes.
        byte[] noHeader = ":02010000090AEA\n:00000001FF\n".getBytes(StandardCharsets.US_ASCII);
        assertNull(Hex2Bin.hexToBin(noHeader, true));
    }

    /** Downloads a package as the upgrade screen does; answers the saved file name or "error". */
    private String download(UpdateServer server, String file, int vid, int pid, String version, String md5, int type)
            throws InterruptedException {
        DeviceUpgradeInfoBean bean = new Gson().fromJson("{\"productVersion\":\"" + version + "\",\"fileUrl\":\""
                + server.url() + "/firmware/" + file + "\",\"md5Value\":\"" + md5 + "\"}", DeviceUpgradeInfoBean.class);
        // Only one callback result is expected; poll below waits up to 10 s and gives null if
        // neither onError nor onComplete fires, so a hang fails the assertion instead of blocking
        // the test.
        BlockingQueue<String> result = new ArrayBlockingQueue<>(2);
        // The download folder must exist before the manager writes into it.
        new File(StorageUtils.DEF_DLD_FIRMWARE_PATH).mkdirs();
        new DeviceUpgradeManage().downloadNewDeviceUpdatePackage(bean, vid, pid, "0", new DeviceUpgradeManage.DownloadUpgradePackageListener() {
            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onError() {
                result.add("error");
            }

            @Override
            public void onComplete(String saveFileName) {
                result.add(saveFileName);
            }
        }, type);
        return result.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void packagesAreCheckedAndUnpackedForEachPart() throws Exception {
        UpdateServer server = new UpdateServer(new File("stubs/update-server"), tmp.newFolder(), 0);
        try {
            String acbMd5 = UpdateServer.md5(Files.readAllBytes(new File("stubs/update-server/firmware/13_1024_1.0.0.2.zip").toPath()));
            // Type 1 saves the package under the same base name with .gz in place of .zip, e.g.
            // 13_1024_1.0.0.2.zip becomes 13_1024_1.0.0.2.gz.
            assertEquals("13_1024_1.0.0.2.gz", download(server, "13_1024_1.0.0.2.zip", 13, 1024, "1.0.0.2", acbMd5, 1));
            assertTrue(new File(StorageUtils.DEF_DLD_FIRMWARE_PATH, "13_1024_1.0.0.2.gz").isFile());

            String arMd5 = UpdateServer.md5(Files.readAllBytes(new File("stubs/update-server/firmware/14_1047_6.zip").toPath()));
            // Type 2 gives a .dfu file instead: 14_1047_6.zip is saved as 14_1047_6.dfu.
            assertEquals("14_1047_6.dfu", download(server, "14_1047_6.zip", 14, 1047, "6", arMd5, 2));

            // A checksum that does not match the bytes reports error, and the downloaded zip is
            // not left in the folder.
            assertEquals("error", download(server, "14_1047_6.zip", 14, 1047, "6", "0123456789abcdef0123456789abcdef", 2));
            assertFalse(new File(StorageUtils.DEF_DLD_FIRMWARE_PATH, "14_1047_6.zip").exists());
            // An empty checksum also reports error.
            assertEquals("error", download(server, "14_1046_7.zip", 14, 1046, "7", "", 2));
        } finally {
            // The server is stopped in finally, so it stops even when an assertion fails.
            server.stop();
        }
    }
}
