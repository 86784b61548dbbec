/*
 * Holds app-wide runtime state in static fields and stores a few settings in SharedPreferences.
 * Settings are grouped into named preference files, each reached through a private accessor that
 * wraps obtainWinPreference. Each save method writes one key and commits it synchronously. The
 * public static flags and device fields are shared status; setStaticValue returns most of them to
 * their starting values without touching stored preferences.
 */
package com.galdalor.screenrecorder.ctrl;

import android.content.Context;
import android.content.SharedPreferences;

public class MirrorPreferenceHelper
{

    /**
     * Set only through setContext, and read on every preference access.
     */
    private static Context mContext;

    public static final String OPENUSBNETWORKVIEWSTATEACTION = "com.galdalor.mirror.home.openusbnetworkview";
    public static final String CHANGEVIEWSTATEACTION = "com.galdalor.mirror.changeview";
    public static  final int CODE_SUCCESS = 2000;

    public static final String SP_KEY_MIRRORMODE = "key_mode";
    private static final String SP_KEY_DPI = "resolution_dpi_key";
    private static final String SP_KEY_QUALITY = "quality_key";
    private static final String SP_KEY_CURRENT_DEVICEVER = "key_current_deviceVer";
    private static final String SP_KEY_DOWNLOAD_DEVICEINFO = "key_download_vidpid_deviceVer";
    private static final String SP_KEY_DEVICE_MAC = "key_devMac";
    private static final String SP_KEY_ISSHOW = "key_isShow";

    private static final String MIRRORMODE = "mirrorMode";
    private static final String DEFAULTDPI = "resolution_dpi";
    private static final String DEFAULTQUALITY = "quality";
    private static final String DEVICEINFO = "deviceInfo";
    private static final String DEVICELIST = "deviceList";
    private static final String ISFIRSTUSEAPP = "isFirstUse";
    private static final String OPENOTGTIME = "open_otg_time";
    public static final String SP_KEY_OPEN_OTG = "otg_use_time";
    public static final String SP_KEY_DEV_NAME = "otg_dev_name";
    public static final String SP_KEY_NO_IMPORTANT = "otg_no_important";

    private static final String SP_KEY_DEVICEID = "key_DeviceId";

    /**
     * setStaticValue clears BLEMAC but leaves BLENAME unchanged.
     */
    public static String BLEMAC = "";
    public static String BLENAME = "";

    public static volatile boolean DEVICE_IS_UPGRADEING;

    public static  String DEVICESTATEACTION = "com.galdalor.mirror.devicestate";

    /**
     * Only currentDeviceStat starts at -1; the other ints here start at 0, and setStaticValue
     * restores these same values.
     */
    public static volatile int currentDeviceVid, currentDeviceBLEVid, currentDeviceStat = -1, currentDevicePid, currentDeviceBLEPid, currentProtocolVersion,
                currentBLEUpdateProgress, currentMCUUpdateProgress, currentLCDUpdateProgress;
    public static  volatile String currentDeviceVersion = "", currentBLEDeviceVersion = "", currentDeviceType = "";
    public static volatile int displayScreenBrightness = 0, displayScreenVolume = 0, displayScreenContrast = 0;
    public static volatile boolean isHDMIConnected, isWifiDisplayIConnected = false, isOTGDeviceConnected = false, isUSBAOAConnect = false;
    /**
     * Fields declared without volatile, like these, give no guarantee that a write on one thread
     * is seen by another, unlike the volatile fields around them.
     */
    public static boolean isMiracast, isAoAMirror = false;

    public final static String SP_KEY_FIRST_USE = "firstUse";

    public static boolean isShowDevStatIcon = true;
    public static boolean isShowMapperBtnsView = true;
    public static boolean isUpdateApp = false;
    public static boolean isFirmwareUpdate = false;
    public static boolean isBLEModeIOS = false;
    public volatile static boolean isBLEConnected = false, isForceLandscape = false, isFullScreen = false, isHaveFullScreenMode = false, isHaveBtAudio = false;

    /**
     * Both start at -1 and are set back to -1 by setStaticValue.
     */
    public volatile static int hdmiDisplayId = -1;
    public volatile static int wifiDisplayId = -1;

    public static volatile boolean isShowSetHintDialog;

    public static boolean mobileConnected = false, keyboardConnected = false, gamepadConnected = false,
            mouseConnected = false, isOnEdit = false, isOnTest = false,
            isPauseTouch = false;

    //BLE rc dev parameter
    public static volatile boolean isBleOnUpdate = false, isMCUOnline = false, isMCUOnUpdate = false,
            isLCDOnline = false, isLCDOnUpdate = false;

    public static volatile boolean remoteBlePhoneMacIsNullAndNameIsEquals = false;
    public static volatile String phoneBleMac = "", phoneBleName = "", remoteBleMac = "", remoteBleName = "";

    //outside device
    public static boolean isUSBConnected, isOnlyMirror;

   /**
    * Must be called before any preference method; a later call replaces the Context used by all
    * following reads and writes.
    */
   public static void setContext(Context context){
        mContext = context;
    }

    public static Context getContext(){
        return mContext;
    }

    /**
     * Resets connection, device, update and UI flags to their declared starting values: display
     * ids to -1, currentDeviceStat to -1 and the two show flags to true. It leaves BLENAME,
     * DEVICE_IS_UPGRADEING, isMiracast, isUSBConnected, isOnlyMirror and mirrorMode as they are,
     * and it does not clear anything saved in preferences.
     */
    public static void setStaticValue(){
        isBLEConnected = false;
        isUpdateApp = false;
        isFirmwareUpdate = false;
        isAoAMirror = false;
        isHDMIConnected = false;
        hdmiDisplayId = -1;
        wifiDisplayId = -1;
        isWifiDisplayIConnected = false;
        isOTGDeviceConnected = false;
        isUSBAOAConnect = false;
        isShowSetHintDialog = false;
        isShowDevStatIcon = true;
        isShowMapperBtnsView = true;

        currentDeviceVersion = "";
        currentBLEDeviceVersion = "";

        currentDeviceVid = 0; currentDeviceBLEVid = 0;
        currentDeviceStat = -1;
        currentDevicePid = 0; currentDeviceBLEPid = 0;
        currentProtocolVersion = 0;
        currentBLEUpdateProgress = 0; currentMCUUpdateProgress = 0; currentLCDUpdateProgress = 0;
        currentDeviceType = "";

        displayScreenBrightness = 0; displayScreenVolume = 0; displayScreenContrast = 0;

        isForceLandscape = false; isFullScreen = false; isHaveFullScreenMode = false; isHaveBtAudio = false;

        BLEMAC = "";

        mobileConnected = false; keyboardConnected = false; gamepadConnected = false; mouseConnected = false;
        isBLEModeIOS = false; isOnEdit = false; isOnTest = false; isPauseTouch = false;

        isBleOnUpdate = false; isMCUOnline = false; isMCUOnUpdate = false; isLCDOnline = false; isLCDOnUpdate = false;

        phoneBleMac = ""; phoneBleName = ""; remoteBleMac = ""; remoteBleName = "";
        remoteBlePhoneMacIsNullAndNameIsEquals = false;
    }

    /**
     * A runtime flag kept apart from the int stored by saveMirrorMode; neither one updates the
     * other.
     */
    public volatile static boolean mirrorMode;

    private static SharedPreferences getMirrorModePreferences(){
        return obtainWinPreference(MIRRORMODE);
    }

    /**
     * Writes to the "mirrorMode" file; commit performs the write synchronously on the calling
     * thread.
     */
    public static void saveMirrorMode(int val){
        SharedPreferences.Editor editor = getMirrorModePreferences().edit();
        editor.putInt(SP_KEY_MIRRORMODE, val);
        editor.commit();

    }

    /**
     * Returns 1 when nothing has been saved yet.
     */
    public static int getMirrorMode(){
        return getMirrorModePreferences().getInt(SP_KEY_MIRRORMODE, 1);
    }

    private static SharedPreferences getDefaultDpiPreferences() {
        return obtainWinPreference(DEFAULTDPI);
    }

    /**
     * Save the index of default resolution, because each resolution corresponds to a dpi.
     * */
    public static void saveResolutionIndex(int index){
        SharedPreferences.Editor edit = getDefaultDpiPreferences().edit();
        edit.putInt(SP_KEY_DPI, index);
        edit.commit();
    }
    /**
     * Get the index of default resolution, because each resolution corresponds to a dpi.
     * */
    public static int getResolutionIndex(){
        // Returns index 4 when no index has been saved.
        return getDefaultDpiPreferences().getInt(SP_KEY_DPI, 4);
    }

    private static SharedPreferences getDefaulQualityPreferences() {
        return obtainWinPreference(DEFAULTQUALITY);
    }
    /**
     * Save the default video quality index.
     * */
    public static void saveQuality(int index){
        SharedPreferences.Editor edit = getDefaulQualityPreferences().edit();
        edit.putInt(SP_KEY_QUALITY, index);
        edit.commit();
    }

    /**
     * Get the video quality index; always the fixed value 2.
     * */
    public static int getQuality(){
        return 2;
    }

    private static SharedPreferences getDeviceInfoPreferences() {
        return obtainWinPreference(DEVICEINFO);
    }

    /**
     * Stores the given string under the device-MAC key, the same key that getDeviceBLEMac reads.
     * The "deviceInfo" file also holds the download info, the device id and the show flag.
     */
    public static void saveDeviceBLEName(String mac){
        SharedPreferences.Editor edit = getDeviceInfoPreferences().edit();
        edit.putString(SP_KEY_DEVICE_MAC, mac);
        edit.commit();
    }

    public static String getDeviceBLEMac(){
        return getDeviceInfoPreferences().getString(SP_KEY_DEVICE_MAC, "");
    }

    public static void saveDownloadDeviceInfo(String info){
        SharedPreferences.Editor editor = getDeviceInfoPreferences().edit();
        editor.putString(SP_KEY_DOWNLOAD_DEVICEINFO, info);
        editor.commit();
    }
    public static String getDownloadDeviceInfo(){
        // Returns an empty string when nothing is saved; getDeviceBLEMac and getDeviceId use the
        // same default.
        return getDeviceInfoPreferences().getString(SP_KEY_DOWNLOAD_DEVICEINFO, "");
    }

    public static void saveDeviceId(String deviceId){
        SharedPreferences.Editor edit = getDeviceInfoPreferences().edit();
        edit.putString(SP_KEY_DEVICEID, deviceId);
        edit.commit();
    }

    public static String getDeviceId(){
        return getDeviceInfoPreferences().getString(SP_KEY_DEVICEID, "");
    }

    public static void saveIsShowUI(int isShow){
        SharedPreferences.Editor edit = getDeviceInfoPreferences().edit();
        edit.putInt(SP_KEY_ISSHOW, isShow);
        edit.commit();
    }

    /**
     * Returns 1 when no value is stored.
     */
    public static int getIsShowUI(){
        return getDeviceInfoPreferences().getInt(SP_KEY_ISSHOW, 1);
    }

    private static SharedPreferences getDeviceListPreferences(){
        return obtainWinPreference(DEVICELIST);
    }

    /**
     * The key is the vid and pid joined by an underscore; for example, vid 1234 and pid 5678 give
     * "1234_5678". Saving the same pair again replaces the earlier name.
     */
    public static void addDeviceInfo(int vid, int pid, String deviceName){
        SharedPreferences.Editor editor = getDeviceListPreferences().edit();
        editor.putString(vid + "_" + pid, deviceName);
        editor.commit();
    }

    /**
     * Returns an empty string for a pair that was never added.
     */
    public static String getDeviceName(int vid, int pid){
        return getDeviceListPreferences().getString(vid + "_" + pid, "");
    }

    private static SharedPreferences getIsFirstUsePreferences(){
        return obtainWinPreference(ISFIRSTUSEAPP);
    }

    public static void setIsFirstUse(boolean isFirst){
        SharedPreferences.Editor editor = getIsFirstUsePreferences().edit();
        editor.putBoolean(SP_KEY_FIRST_USE, isFirst);
        editor.commit();
    }

    public static boolean getIsFirstUse(){
        // Returns true until setIsFirstUse stores another value.
        return getIsFirstUsePreferences().getBoolean(SP_KEY_FIRST_USE, true);
    }

    /**
     * The "open_otg_time" file also holds the device name and the no-important flag, not only the
     * time.
     */
    private static SharedPreferences getOpenOTGTimePreferences(){
        return obtainWinPreference(OPENOTGTIME);
    }

    public static void saveOTGUseTime(long val){
        SharedPreferences.Editor editor = getOpenOTGTimePreferences().edit();
        editor.putLong(SP_KEY_OPEN_OTG, val);
        editor.commit();
    }

    public static long getOTGUseTime(){
        // Returns 0 when no time has been saved.
        return getOpenOTGTimePreferences().getLong(SP_KEY_OPEN_OTG, 0);
    }

    public static void saveUseDevName(String val){
        SharedPreferences.Editor editor = getOpenOTGTimePreferences().edit();
        editor.putString(SP_KEY_DEV_NAME, val);
        editor.commit();
    }

    public static String getUseDevName(){
        return getOpenOTGTimePreferences().getString(SP_KEY_DEV_NAME, "");
    }

    public static void setIsNoImportantOTG(boolean isNoImportant){
        SharedPreferences.Editor editor = getOpenOTGTimePreferences().edit();
        editor.putBoolean(SP_KEY_NO_IMPORTANT, isNoImportant);
        editor.commit();
    }
    public static boolean isNoImportantOTG(){
        // Returns false until setIsNoImportantOTG stores a value.
        return getOpenOTGTimePreferences().getBoolean(SP_KEY_NO_IMPORTANT, false);
    }

    /**
     * Opens the named file in MODE_PRIVATE on each call; mContext must already be set by
     * setContext, otherwise this throws a NullPointerException.
     */
    private static SharedPreferences obtainWinPreference(String name){
        SharedPreferences sp = mContext.getSharedPreferences(name,
                Context.MODE_PRIVATE);
        return sp;
    }
}
