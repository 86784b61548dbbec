/*
 * Static helpers over three private SharedPreferences files. One holds the latest version info per
 * product type and subtype, one holds downloaded firmware version names and file names keyed by
 * type, subtype and version, and one holds a statistics init flag. Every accessor opens its file
 * through obtainWinPreference, so MainApplication's context must be available first. Every write
 * uses commit, which writes synchronously before returning. Reads return an empty string or false
 * when a key is absent.
 */
package com.galdalor.glasses.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.galdalor.glasses.MainApplication;

/**
 * Preference缓存
 *  所有设备的最新版本
 *  {@link #obtainWinPreference obtainWinPreference}
 */
public class PreferenceHelper {

    // 最新版本
    private static final String DEVICENEWVERSIONS = "deviceVersions";

    //下载设备的固件版本
    private static final String DOWNLOADDEVICEVERSION = "downloadDeviceVersion";
    /**
     * Prefix that keeps file-name entries apart from version entries stored in the same
     * downloadDeviceVersion file.
     */
    private static final String FILENAME = "file_";

    private static final String UMENGDATA = "umeng-data";
    private static final String KEY_UMINIT = "umeng-init";

    /**
     * Opens the named preference file in MODE_PRIVATE on the application context, so each helper
     * below reads and writes a file chosen only by this name.
     */
    public static SharedPreferences obtainWinPreference(String preFile) {
        return MainApplication.getContext().getSharedPreferences(preFile, Context.MODE_PRIVATE);
    }

    private static SharedPreferences getDeviceVersionsPreferences() {
        return obtainWinPreference(DEVICENEWVERSIONS);
    }

    /**
     * 根据产品大类和小类，缓存最新版本信息
     *
     * @param productType    产品大类
     * @param productSubType 产品小类
     * @param path           最新版本信息
     */
    public static void cacheAllDeviceNewVersion(int productType, int productSubType, String path) {
        SharedPreferences preferences = getDeviceVersionsPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        // The key joins type and subtype with an underscore, e.g. type 3 and subtype 12 give
        // "3_12"; a later call for the same pair overwrites the stored path.
        editor.putString(productType + "_" + productSubType, path);
        editor.commit();
    }

    /**
     * 根据产品大类和小类，获取最新版本信息
     *
     * @param productType    产品大类
     * @param productSubType 产品小类
     * @return 最新版本信息
     */
    public static String getDeviceNewVersion(int productType, int productSubType) {
        SharedPreferences preferences = getDeviceVersionsPreferences();
        return preferences.getString(productType + "_" + productSubType, "");
    }

    private static SharedPreferences getDownloadDeviceVersionPreferences() {
        return obtainWinPreference(DOWNLOADDEVICEVERSION);
    }

    /**
     * 根据产品大类和小类，将下载设备固件信息缓存
     *
     * @param productType    产品大类
     * @param productSubType 产品小类
     * @param versionName    版本名称
     */
    public static void saveDownloadDeviceVersion(int productType, int productSubType, String versionName) {
        SharedPreferences preferences = getDownloadDeviceVersionPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        // The key appends the version name too, e.g. (3, 12, "1.0.5") gives "3_12_1.0.5", and the
        // stored value is that same version name. A lookup that returns it means the version was
        // recorded; an empty string means it was not.
        editor.putString(productType + "_" + productSubType + "_" + versionName, versionName);
        editor.commit();
    }

    /**
     * 根据产品大类和小类，获取下载设备固件信息缓存
     *
     * @param productType    产品大类
     * @param productSubType 产品小类
     * @param versionName    版本名称
     * @return 版本名称
     */
    public static String getDownloadDeviceVersion(int productType, int productSubType, String versionName) {
        SharedPreferences preferences = getDownloadDeviceVersionPreferences();
        return preferences.getString(productType + "_" + productSubType + "_" + versionName, "");
    }

    public static void removeDownloadDeviceVersion(int productType, int productSubType, String versionName) {
        SharedPreferences preferences = getDownloadDeviceVersionPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        // Removes only the version entry; the file_-prefixed file-name entry for the same type,
        // subtype and version stays in the file.
        editor.remove(productType + "_" + productSubType + "_" + versionName);
        editor.commit();
    }

    public static void saveDownloadFileName(int productType, int productSubType, String versionName,
                                            String fileName) {
        SharedPreferences preferences = getDownloadDeviceVersionPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        // Uses the version entry's key with the file_ prefix, e.g. "file_3_12_1.0.5", in the same
        // preference file as the version entries.
        editor.putString(FILENAME + productType + "_" + productSubType + "_" + versionName, fileName);
        editor.commit();
    }

    public static String getDownloadFileName(int productType, int productSubType, String versionName) {
        SharedPreferences preferences = getDownloadDeviceVersionPreferences();
        return preferences.getString(FILENAME + productType + "_" + productSubType + "_" + versionName, "");
    }


    /**
     * umeng统计相关 keys
     */
    private static SharedPreferences getUmengPreferences() {
        return obtainWinPreference(UMENGDATA);
    }

    public static void saveUmengInitState(boolean init) {
        SharedPreferences preferences = getUmengPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_UMINIT, init);
        editor.commit();
    }

    public static boolean getUmengInitState() {
        // Returns false when the flag was never saved.
        return getUmengPreferences().getBoolean(KEY_UMINIT, false);
    }
}
