package com.galdalor.screenrecorder.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import androidx.core.content.ContextCompat;

import com.galdalor.screenrecorder.ctrl.MirrorPreferenceHelper;

import java.io.File;
import java.text.DecimalFormat;

/**
 * Utils for storage
 */
public class StorageUtils {

    /**
     * Uses the first external files directory, resolved when the class loads.
     * MirrorPreferenceHelper's context must be ready first.
     */
    public static final String SDCARD_DIR = ContextCompat.getExternalFilesDirs(MirrorPreferenceHelper.getContext(), null)[0].getAbsolutePath();

    public static final String APK_FILE_PATH = SDCARD_DIR + File.separator + "MirrorGlassess";
    public static final String LOCAL_TEST_SERVICE_PATH = APK_FILE_PATH;
    // download
    private static final String DEF_DLD_PATH = LOCAL_TEST_SERVICE_PATH + File.separator + "Download";
    public static final String DEF_DLD_MAPPER_PATH = DEF_DLD_PATH + File.separator + "Mapper";  /* it saved controller mapper download path*/
    /**
     * Firmware downloads go straight into the external files root, not under Download.
     */
    public static final String DEF_DLD_FIRMWARE_PATH = SDCARD_DIR;  /* is saved firmware dowanload path*/
    public static final String DEF_DLD_APK_PATH = DEF_DLD_PATH + File.separator + "Apk";  /* is saved apk download path*/
    public static final String DEF_DLD_UNZIP_PATH = DEF_DLD_PATH + File.separator + "Unzip"; /* is saved unzip path*/

    private static final String DWONLOAD_TEST_PATH = DEF_DLD_APK_PATH + File.separator + "Test";

    /**
     * Get a usable cache directory (external if available, internal otherwise).
     *
     * @param context    The context to use
     * @param uniqueName The unique name to append
     * @return A usable cache directory
     */
    public static File getDiskCacheDir(Context context, String uniqueName) {
        // Use external cache dir if media is mounted, otherwise use internal cache dir
        final String cachePath =
                Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ?
                        getExternalCacheDir(context).getPath() : context.getCacheDir().getPath();

        // When external storage is mounted but getExternalCacheDir returns null, this throws
        // NullPointerException.
        return new File(cachePath + File.separator + uniqueName);
    }

    /**
     * Get the external cache directory, or null if it is not available.
     *
     * @param context    The context to use
     * @param uniqueName The unique name to append
     * @return The external cache directory, or null
     */
    public static File getSdcardCacheDir(Context context, String uniqueName) {
        // The cache dir is looked up again below. The null check covers that second call only if
        // the result does not change between calls.
        if (getExternalCacheDir(context) == null) {
            return null;
        }

        // Use external cache dir only if media is mounted
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? new File(getExternalCacheDir(context).getPath() +
                        File.separator + uniqueName) :
                null;
    }

    public static boolean isExternalStorageRemovable() {
        if (Utils.hasGingerbread()) {
            return Environment.isExternalStorageRemovable();
        }
        return true;
    }

    public static boolean isMounted(Context context) {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Check whether data can wirte to sdcard.
     **/
    public static boolean canWrite(Context context) {
        // This is a destructive probe. It removes the Test directory if it exists and recreates
        // it. delete() fails on a non-empty directory, and then mkdirs() returns false, so the
        // check reports false.
        if (isMounted(context)) {
            File checkfile = new File(DWONLOAD_TEST_PATH);
            if (checkfile.exists()) {
                checkfile.delete();
            }

            if (checkfile.mkdirs() && checkfile.canWrite()) {
                return true;
            }
        }
        return false;
    }

    public static boolean canRead(Context context) {
        if (isMounted(context)) {
            File checkfile = new File(DWONLOAD_TEST_PATH);
            if (checkfile.exists()) {
                checkfile.delete();
            }

            // Uses the same recreate probe as canWrite, so a leftover non-empty Test directory
            // also makes this report false.
            if (checkfile.mkdirs() && checkfile.canRead()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get the external app cache directory.
     *
     * @param context The context to use
     * @return The external cache dir
     */
    public static File getExternalCacheDir(Context context) {
        if (Utils.hasFroyo()) {
            return context.getExternalCacheDir();
        }

        // Before Froyo we need to construct the external cache dir ourselves
        final String cacheDir = "/Android/data/" + context.getPackageName() + "/cache/";
        return new File(Environment.getExternalStorageDirectory().getPath() + cacheDir);
    }

    /**
     * This function to get the phone memory size
     */
    public static String getInternalMemorySize() {
        // Converts bytes to GiB with two decimals. For example, 2147483648 bytes becomes "2.00".
        double memoryStr = StorageUtils.getAvailableInternalMemorySize() / (1024 * 1024 * 1024.0);
        double memoryTotal = StorageUtils.getTotalInternalMemorySize() / (1024 * 1024 * 1024.0);
        return new DecimalFormat("#0.00").format(memoryStr) + "/" + new DecimalFormat("#0.00").format(memoryTotal) + "G";
    }

    /**
     * This function to get the sdcard memory size
     */
    public static String getExternalMemorySize() {
        double memoryStr = StorageUtils.getAvailableExternalMemorySize() / (1024 * 1024 * 1024.0);
        double memoryTotal = StorageUtils.getTotalExternalMemorySize() / (1024 * 1024 * 1024.0);
        return new DecimalFormat("#0.00").format(memoryStr) + "/" + new DecimalFormat("#0.00").format(memoryTotal) + "G";
    }

    /**
     * Check whether a external memory exist.
     */
    public static boolean externalMemoryAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }


    @SuppressWarnings("deprecation")
    public static long getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        // getBlockSize and getAvailableBlocks return int. The product is taken in long because
        // availableBlocks is widened, so large volumes do not overflow.
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize;
    }

    @SuppressWarnings("deprecation")
    public static long getTotalInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        return totalBlocks * blockSize;
    }

    @SuppressWarnings("deprecation")
    public static long getAvailableExternalMemorySize() {
        if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            return availableBlocks * blockSize;
        } else {
            // Returns 0 when storage is not mounted, so callers cannot tell an unmounted volume
            // from a full one.
            return 0;
        }
    }

    @SuppressWarnings("deprecation")
    public static long getTotalExternalMemorySize() {
        if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long totalBlocks = stat.getBlockCount();
            return totalBlocks * blockSize;
        } else {
            return 0;
        }
    }

    /**
     * The path must exist. StatFs throws IllegalArgumentException for an invalid path. Unlike the
     * total variant, no "G" suffix is added.
     */
    public static String getAvailableExternalMemorySize(String path) {
        StatFs stat = new StatFs(path);
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();

        double memoryStr = (availableBlocks * blockSize) / (1024 * 1024 * 1024.0);
        return new DecimalFormat("#0.00").format(memoryStr);
    }

    public static String getTotalExternalMemorySize(String path) {
        StatFs stat = new StatFs(path);
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        double memoryTotal = (totalBlocks * blockSize) / (1024 * 1024 * 1024.0);
        return new DecimalFormat("#0.00").format(memoryTotal) + "G";
    }
}
