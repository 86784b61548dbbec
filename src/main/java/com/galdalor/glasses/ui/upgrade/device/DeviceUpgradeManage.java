/*
 * Downloads and checks firmware upgrade packages for a device identified by vid and pid. The local
 * file name is built from vid, pid, version and the URL suffix, and the download goes into the
 * firmware folder through HttpDownManager. When the download finishes, a worker thread compares
 * the size with the remote Content-Length and checks the MD5, then unpacks zip archives and
 * renames the extracted .gz (type 1) or .dfu (type 2) file. A successful result is stored in
 * preferences as the downloaded version and file name, which isDownloadedDeviceUpgradePackage
 * later re-checks against the file on disk. Static helpers compare version strings in three
 * different ways and produce hex MD5 strings.
 */
package com.galdalor.glasses.ui.upgrade.device;

import android.text.TextUtils;

import com.galdalor.glasses.bean.DeviceUpgradeInfoBean;
import com.galdalor.glasses.download.DownInfo;
import com.galdalor.glasses.download.HttpDownManager;
import com.galdalor.glasses.download.listener.HttpDownOnNextListener;
import com.galdalor.glasses.utils.FileCtrlUtils;
import com.galdalor.glasses.utils.PreferenceHelper;
import com.galdalor.screenrecorder.ctrl.SGLog;
import com.galdalor.screenrecorder.util.StorageUtils;
import com.galdalor.screenrecorder.util.ZipUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.HashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * getInstance hands out one lazily created shared instance. The download-state map belongs to each
 * instance, so a state set on one instance is only seen through that same instance.
 */
public class DeviceUpgradeManage {

    private static DeviceUpgradeManage instance = null;

    /**
     * The key is "vid_pid_version", as in saveDownloadState and getDownloadState. The value is
     * true from the listener's onStart until its onComplete or onError.
     */
    private HashMap<String, Boolean> saveDownloadStateMap = new HashMap<>();

    /**
     * Used only by getRemoteFileSize, for blocking size requests.
     */
    private OkHttpClient okHttpClient = null;

    /**
     * Creates the instance on the first call and returns that same object on later calls.
     */
    public static DeviceUpgradeManage getInstance() {
        if (instance == null) {
            SGLog.msg("DeviceUpgradeManage init.........");
            instance = new DeviceUpgradeManage();
        }
        return instance;
    }

    public DeviceUpgradeManage() {
        okHttpClient = new OkHttpClient();
    }

    /**
     * 下载新的设备升级包.
     */
    public void downloadNewDeviceUpdatePackage(DeviceUpgradeInfoBean upgradeInfoBean, int vid, int pid, String curDeviceVersion, DownloadUpgradePackageListener downloadUpgradePackageListener, int type) {
        // The result arrives asynchronously through the listener. curDeviceVersion is only logged
        // here. Example: URL ".../fw.zip", vid 1, pid 2, version "1.0.3" gives the save name
        // "1_2_1.0.3.zip".
        String fileUrl = upgradeInfoBean.getFileUrl();
        SGLog.msg("download device upgrade fileUrl : " + fileUrl);
        String newVersion = upgradeInfoBean.getProductVersion();
        SGLog.msg("download device newVersion: " + newVersion + ", curDeviceVersion: " + curDeviceVersion + " ,vid : " + vid + " , pid: " + pid);
        String saveFileName = getDownloadFileName(fileUrl, vid, pid, newVersion);
        SGLog.msg("download device fileName : " + saveFileName);
        startDownloadDeviceUpgradPackage(vid, pid, newVersion, fileUrl, saveFileName, upgradeInfoBean.getMd5Value(), downloadUpgradePackageListener, type);
    }

    /**
     * 本地是否已下载设备升级文件.
     */
    public boolean isDownloadedDeviceUpgradePackage(DeviceUpgradeInfoBean upgradeInfoBean, int vid, int pid) {
        // The stored version marker is checked first, so a missing marker returns false without
        // touching the disk. After that, the file named from the URL must exist and match the
        // expected MD5.
        String fileUrl = upgradeInfoBean.getFileUrl();
        String newVersion = upgradeInfoBean.getProductVersion();
        String saveFileName = getDownloadFileName(fileUrl, vid, pid, newVersion);
        String fileMd5 = upgradeInfoBean.getMd5Value();
        String downloadDeviceVersion = PreferenceHelper.getDownloadDeviceVersion(vid, pid, newVersion);
        // An empty stored version means no download of this version was ever recorded as verified.
        if (TextUtils.isEmpty(downloadDeviceVersion)) {
            SGLog.msg("local is not download device upgrade file : " + saveFileName);
            return false;
        }
        boolean isDownload = checkDeviceUpgradeFileIsExistsAndCheckFielMd5(saveFileName, fileMd5);
        if (isDownload) {
            SGLog.msg("local have downloaded device upgrade file : " + saveFileName);
            return true;
        }
        // The marker is cleared so that later calls return false early until a new download
        // succeeds.
        PreferenceHelper.removeDownloadDeviceVersion(vid, pid, newVersion);
        SGLog.msg("local download device upgrade file is not exists or md5 is not Equals : " + saveFileName);
        return false;
    }

    /**
     * Checks only whether the file exists under the renamed name "vid_pid_version.gz" (type 1) or
     * ".dfu" (type 2). No MD5 check is done. With any other type the name stays empty, so the
     * check falls on the firmware folder path itself.
     */
    public boolean isExistsUpgradeFile(int vid, int pid, String newVersion, int type) {
        try {
            String fileName = "";
            if (type == 1) {
                fileName = vid + "_" + pid + "_" + newVersion + ".gz";
            } else if (type == 2) {
                fileName = vid + "_" + pid + "_" + newVersion + ".dfu";
            }
            String fielPath = StorageUtils.DEF_DLD_FIRMWARE_PATH + File.separator + fileName;
            File destFile = new File(fielPath);
            boolean isExists = destFile.exists();
            if (!isExists) {
                SGLog.msg("local don't find device upgrade file...fileName : " + fileName);
                return false;
            }
            return true;
        } catch (Exception e) {
            SGLog.msg("isExistsUpgradeFile is error.....");
            SGLog.exception(e);
        }
        return false;
    }

    private String getDownloadFileName(String fileUrl, int vid, int pid, String newVersion) {
        String[] fileUrls = fileUrl.split("\\.");
        String fileSuff = "." + fileUrls[fileUrls.length - 1];
        return vid + "_" + pid + "_" + newVersion + fileSuff;
    }

    /**
     * 开始下载设备升级包.
     */
    private void startDownloadDeviceUpgradPackage(int vid, int pid, String newVersion, String baseUrl, String saveFileName, String fileMd5, DownloadUpgradePackageListener downloadFileListener, int type) {
        // The file is saved in the firmware folder under the name built by getDownloadFileName.
        // The listener carries vid, pid, version, the expected MD5 and the type, so the completion
        // step can check and rename the file.
        SGLog.msg("start download device upgrade package......");
        DownInfo downInfo = new DownInfo(baseUrl);
        String fileSavePath = StorageUtils.DEF_DLD_FIRMWARE_PATH + File.separator + saveFileName;
        downInfo.setSavePath(fileSavePath);
        SGLog.msg("download file save path==" + fileSavePath);
        //开启下载进度回调
        downInfo.setUpdateProgress(true);
        HttpDownOnNextListener httpDownOnNextListener = new HttpDownPatchOnNextListener(vid, pid, newVersion, fileMd5, downloadFileListener, type);
        downInfo.setListener(httpDownOnNextListener);
        //删除已存在的旧升级文件
        deleteOldFile(fileSavePath, vid, pid, type);
        HttpDownManager.getInstance().startDown(downInfo);
    }

    /**
     * 保存下载状态.
     */
    private void saveDownloadState(int vid, int pid, String newVersion, boolean isDownloding) {
        // Uses the same key format that getDownloadState reads.
        String key = vid + "_" + pid + "_" + newVersion;
        saveDownloadStateMap.put(key, isDownloding);
    }

    /**
     * 设备升级包下载回调.
     */
    public interface DownloadUpgradePackageListener {

        /**
         * Percentage computed in updateProgress from bytes read over total bytes.
         */
        void onProgress(int progress);

        /**
         * Called both for transport errors and for failed size or MD5 checks. In the second case
         * it comes from the verification thread.
         */
        void onError();

        /**
         * Receives a bare file name, not a path. For a zip this is the renamed extracted file; for
         * anything else it is the downloaded file's own name. It is called from the verification
         * thread.
         */
        void onComplete(String saveFileName);

    }

    /**
     * 获取下载状态.
     */
    public boolean getDownloadState(int vid, int pid, String newVersion) {
        // Unknown keys report false, which is the same as "not downloading".
        String key = vid + "_" + pid + "_" + newVersion;
        if (saveDownloadStateMap.containsKey(key)) {
            return saveDownloadStateMap.get(key);
        }
        return false;
    }

    /**
     * 下载设备升级文件操作监听.
     */
    class HttpDownPatchOnNextListener extends HttpDownOnNextListener<DownInfo> {

        /**
         * Time of the last progress log line, used to log at most once every 2 seconds.
         */
        long time = 0;

        private int vid;

        private int pid;

        private String newVersion;

        private String fileMd5;

        private DownloadUpgradePackageListener downloadUpgradePackageListener;

        /**
         * 1 selects .gz files and 2 selects .dfu files when renaming extracted files.
         */
        private int type;

        public HttpDownPatchOnNextListener(int vid, int pid, String newVersion, String fileMd5, DownloadUpgradePackageListener
                                                   downloadUpgradePackageListener, int type) {
            this.vid = vid;
            this.pid = pid;
            this.newVersion = newVersion;
            this.fileMd5 = fileMd5;
            this.downloadUpgradePackageListener = downloadUpgradePackageListener;
            this.type = type;
        }

        @Override
        public void onNext(DownInfo downInfo) {
            // Verification runs on a new thread because getRemoteFileSize makes a blocking network
            // call and the MD5 check reads the whole file. As a result, the listener callbacks
            // below run on that thread.
            new Thread(new Runnable() {

                public void run() {
                    // The downloaded byte count is cast to int and compared with the
                    // Content-Length from a fresh request. If the remote size is unknown (-1) or
                    // the request fails (0), the comparison fails and the file is deleted.
                    boolean isFull = checkDownloadFileIsFull(downInfo.getUrl(), (int) downInfo.getCountLength());
                    // The && short-circuit skips the MD5 read when the size already failed to
                    // match.
                    boolean md5IsEquals = isFull && checkDownloadFileMd5IsEquals(downInfo.getSavePath(), fileMd5);
                    if (isFull && md5IsEquals) {
                        SGLog.msg("download device upgradPackage success.....vid: " + vid + " , pid: " + pid
                                + " , newVersion: " + newVersion);
                        String saveFileName = downInfo.getSavePath();
                        String[] fileNames = saveFileName.split("\\.");
                        String fileSuff = fileNames[fileNames.length - 1];
                        SGLog.msg("download file suff: " + fileSuff);
                        String saveName = "";
                        // The archive is extracted into its own folder, then every file in that
                        // folder is scanned. listFiles returning null, or any unzip error, throws
                        // into the catch below with saveName still empty.
                        if (fileSuff.equals("zip")) {
                            try {
                                String rootPath = new File(saveFileName).getParentFile().getAbsolutePath();
                                SGLog.msg("rootPath : " + rootPath);
                                ZipUtils.UnZipFolder(saveFileName, rootPath);
                                final File[] files = new File(saveFileName).getParentFile().listFiles();
                                for (File file : files) {
                                    String fileName = file.getName();
                                    String newFileName = "";
                                    if (type == 1) {
                                        //此条件的作用是判断文件也许已经重命名过了
                                        if (fileName.contains(".gz") && !fileName.contains(vid + "_" + pid + "_")) {
                                            newFileName = vid + "_" + pid + "_" + newVersion + ".gz";
                                            File newFile = FileCtrlUtils.renameFile(file, newFileName);
                                            saveName = newFileName;
                                            PreferenceHelper.saveDownloadFileName(vid, pid, newVersion, newFileName);
                                            SGLog.msg("ACB newFile path: " + newFile.getAbsolutePath());
                                            SGLog.msg("ACB save download file name: " + newFileName);
                                        }
                                    } else if (type == 2) {
                                        if (fileName.contains(".dfu") && !fileName.contains(vid + "_" + pid + "_")) {
                                            newFileName = vid + "_" + pid + "_" + newVersion + ".dfu";
                                            File newFile = FileCtrlUtils.renameFile(file, newFileName);
                                            saveName = newFileName;
                                            PreferenceHelper.saveDownloadFileName(vid, pid, newVersion, newFileName);
                                            SGLog.msg("AR newFile path: " + newFile.getAbsolutePath());
                                            SGLog.msg("AR save download file name: " + newFileName);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                SGLog.exception(e);
                            }
                        } else {
                            // A non-zip file keeps its "vid_pid_version.suffix" name, and that
                            // name is stored directly.
                            saveName = new File(downInfo.getSavePath()).getName();
                            SGLog.msg("save download file name: " + saveName);
                            PreferenceHelper.saveDownloadFileName(vid, pid, newVersion, saveName);
                        }
                        // An empty saveName means the zip produced no matching file to rename.
                        // Only the downloaded archive path is deleted here; extracted files stay
                        // in the folder.
                        if (TextUtils.isEmpty(saveName)) {
                            SGLog.msg("delete download file path: " + downInfo.getSavePath());
                            FileCtrlUtils.deleteFile(downInfo.getSavePath());
                            downloadUpgradePackageListener.onError();
                        } else {
                            // The version marker is written only after the file name, so
                            // isDownloadedDeviceUpgradePackage sees the version only for a
                            // download that passed verification.
                            PreferenceHelper.saveDownloadDeviceVersion(vid, pid, newVersion);
                            downloadUpgradePackageListener.onComplete(saveName);
                        }
                    } else {
                        SGLog.msg("download device upgrad package fail  " +
                                "download file totalSize is not full or md5 is error.....");
                        //下载失败删除文件
                        FileCtrlUtils.deleteFile(downInfo.getSavePath());
                        SGLog.msg("delete download file path: " + downInfo.getSavePath());
                        downloadUpgradePackageListener.onError();
                    }
                }
            }).start();
        }

        @Override
        public void onStart() {
            // Marks the download as running for getDownloadState.
            saveDownloadState(vid, pid, newVersion, true);
        }

        @Override
        public void onError(Throwable e) {
            super.onError(e);
            saveDownloadState(vid, pid, newVersion, false);
            downloadUpgradePackageListener.onError();
            SGLog.msg("downloadUpgradPackage failed..." + e.getMessage());
        }

        @Override
        public void onComplete() {
            // Clears the running flag. It does not wait for the verification thread started in
            // onNext.
            saveDownloadState(vid, pid, newVersion, false);
        }

        @Override
        public void updateProgress(long readLength, long countLength) {
            // Example: 512 of 2048 bytes gives (int)(0.25 * 100) = 25. If countLength is 0, the
            // float division gives NaN or infinity, which the int cast turns into 0 or
            // Integer.MAX_VALUE.
            downloadUpgradePackageListener.onProgress((int) (((readLength / (float) countLength)) * 100));
            // Progress is logged at most every 2 seconds, plus once more when all bytes are read.
            if (System.currentTimeMillis() - time > 2000) {
                time = System.currentTimeMillis();
                SGLog.msg("----downloadUpgradPackage：" + readLength + ",totalSize=" + countLength);
            } else if (countLength - readLength == 0) {
                SGLog.msg("----downloadUpgradPackage：" + readLength + ",totalSize=" + countLength);
            }
        }
    }

    //下载前删除旧的升级文件
    private void deleteOldFile(String savePath, int vid, int pid, int type) {
        // The folder must exist, since listFiles would otherwise return null and the loop would
        // throw. A file is deleted if its name contains the device prefix OR the type suffix. Any
        // .gz file (type 1) is deleted whatever its device. With a type other than 1 or 2 the
        // suffix is empty, which every name contains, so every file in the folder is deleted.
        File[] files = new File(savePath).getParentFile().listFiles();
        for (File file : files) {
            String name = file.getName();
            SGLog.msg("deleteOldFile name: " + name);
            String front = vid + "_" + pid + "_";
            String suff = "";
            if (type == 1) {
                suff = ".gz";
            } else if (type == 2) {
                suff = ".dfu";
            }
            if (name.contains(front) || name.contains(suff)) {
                SGLog.msg("delete old file: " + name);
                file.delete();
            }
        }
    }

    /**
     * The file must exist and match the MD5. Any exception gives false. An empty expected MD5
     * passes, as checkDownloadFileMd5IsEquals allows.
     */
    private boolean checkDeviceUpgradeFileIsExistsAndCheckFielMd5(String fileName, String fileMd5) {
        try {
            String fielPath = StorageUtils.DEF_DLD_FIRMWARE_PATH + File.separator + fileName;
            File destFile = new File(fielPath);
            boolean isExists = destFile.exists();
            if (!isExists) {
                SGLog.msg("local don't find device upgrade package...fileName : " + fileName);
                return false;
            }
            boolean imgFileMd5IsEquals = checkDownloadFileMd5IsEquals(fielPath, fileMd5);
            SGLog.msg("checkDeviceUpgradeFileIsExistsAndCheckFielMd5 ," +
                    "imgFileMd5IsEquals====" + imgFileMd5IsEquals);
            if (imgFileMd5IsEquals) {
                return true;
            }
            return false;
        } catch (Exception e) {
            SGLog.msg("checkDeviceUpgradeFileIsExistsAndCheckFielMd5 is error.....");
            SGLog.exception(e);
        }
        return false;
    }

    /**
     * 根据两个版本判断是否需要升级.
     */
    public static boolean isNeedUpgradeDevice(String newVersion, String currentVersion) {
        // When both strings contain dots, segments are compared numerically from left to right,
        // and the first difference decides. Example: "1.2.10" vs "1.2.9" gives 10 > 9, so true.
        // Equal versions give false. When neither contains a dot, both are parsed as whole ints.
        // When only one is dotted, parseInt throws and the result is false.
        SGLog.msg("isNeedUpgradeDevice ,devNewVersion:" + newVersion + " ,devCurVersion:" + currentVersion);
        if (TextUtils.isEmpty(newVersion) || TextUtils.isEmpty(currentVersion)) {
            return false;
        }
        try {
            if (newVersion.contains(".") && currentVersion.contains(".")) {
                String[] split1 = newVersion.trim().split("\\.");
                String[] split2 = currentVersion.trim().split("\\.");
                for (int i = 0; i < split1.length; i++) {
                    // The new version has more segments and the shared ones are equal, so "1.2.1"
                    // vs "1.2" is true. The reverse case ends the loop and returns false.
                    if (i == split2.length) {
                        return true;
                    }
                    String newV = split1[i];
                    String curV = split2[i];
                    // Empty segments, as in "1..2", are skipped rather than parsed.
                    if (!TextUtils.isEmpty(newV) && !TextUtils.isEmpty(curV)) {
                        int v1 = Integer.parseInt(newV);
                        int v2 = Integer.parseInt(curV);
                        if (v1 > v2) {
                            return true;
                        } else if (v1 < v2) {
                            return false;
                        }
                    }
                }
            } else {
                int v1 = Integer.parseInt(newVersion);
                int v2 = Integer.parseInt(currentVersion);
                if (v1 > v2) {
                    return true;
                } else if (v1 < v2) {
                    return false;
                }
            }
        } catch (Exception e) {
            SGLog.err("isNeedUpgradeDevice is error  " + e.getMessage());
            SGLog.exception(e);
        }
        return false;
    }

    /**
     * 判断RX设备蓝牙版本是否需要升级.
     *
     * @param newVersion     服务器返回的新版本号
     * @param currentVersion 当前设备的版本号
     * @return 是否需要升级
     */
    public static boolean isNeedUpgradeRXDeviceBlue(String newVersion, String currentVersion) {
        // With equal segment counts, only the last segment is compared. Example: "2.0.5" vs
        // "1.9.4" is true (5 > 4), while "1.0.3" vs "1.1.3" is false. No trim is applied, so
        // surrounding spaces make parseInt throw and give false.
        SGLog.msg("isNeedUpgradeRXDeviceBlue ,devNewVersion:" + newVersion + " ,devCurVersion:" + currentVersion);
        if (TextUtils.isEmpty(newVersion) || TextUtils.isEmpty(currentVersion)) {
            return false;
        }
        try {
            String[] split1 = newVersion.split("\\.");
            String[] split2 = currentVersion.split("\\.");
            int length1 = split1.length;
            int length2 = split2.length;
            if (length1 == length2) {
                int index = length1 - 1;
                String newV = split1[index];
                String curV = split2[index];
                if (!TextUtils.isEmpty(newV) && !TextUtils.isEmpty(curV)) {
                    int v1 = Integer.parseInt(newV);
                    int v2 = Integer.parseInt(curV);
                    if (v1 > v2) {
                        return true;
                    } else if (v1 < v2) {
                        return false;
                    }
                }
            } else {
                // With different segment counts, the version that has more segments wins, whatever
                // the numbers are.
                return length1 > length2;
            }
        } catch (Exception e) {
            SGLog.err("isNeedUpgradeRXDeviceBlue is error  " + e.getMessage());
            SGLog.exception(e);
        }
        return false;
    }

    /**
     * 判断RX设备固件版本是否需要升级.
     *
     * @param newVersion     服务器返回的新版本号
     * @param currentVersion 当前设备的版本号
     * @return 是否需要升级
     */
    public static boolean isNeedUpgradeRXDeviceFirmware(String newVersion, String currentVersion) {
        // Compares every segment except the last one of newVersion, so "1.2.5" vs "1.2.0" is false
        // and "1.3.0" vs "1.2.9" is true. A single-segment new version never enters the loop and
        // gives false. If current has fewer segments, the index error is caught and the result is
        // false.
        SGLog.msg("isNeedUpgradeRXDeviceFirmware ,devNewVersion:" + newVersion + " ,devCurVersion:" + currentVersion);
        if (TextUtils.isEmpty(newVersion) || TextUtils.isEmpty(currentVersion)) {
            return false;
        }
        try {
            String[] split1 = newVersion.split("\\.");
            String[] split2 = currentVersion.split("\\.");
            int index = split1.length - 1;
            int length2 = split2.length;
            for (int i = 0; i < index; i++) {
                String newV = split1[i];
                String curV = split2[i];
                if (!TextUtils.isEmpty(newV) && !TextUtils.isEmpty(curV)) {
                    int v1 = Integer.parseInt(newV);
                    int v2 = Integer.parseInt(curV);
                    if (v1 > v2) {
                        return true;
                    } else if (v1 < v2) {
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            SGLog.err("isNeedUpgradeRXDeviceBlue is error  " + e.getMessage());
            SGLog.exception(e);
        }
        return false;
    }

    /**
     * Returns true only when the local total equals the server's length. A failed request yields
     * 0, which matches only an empty download.
     */
    private boolean checkDownloadFileIsFull(String baseUrl, int totalSize) {
        try {
            long fileLength = getRemoteFileSize(baseUrl);
            SGLog.msg("total : " + totalSize + " ,fileLength: " + fileLength);
            return totalSize == fileLength;
        } catch (Exception e) {
            SGLog.msg("checkDownloadFileIsFull error.....");
            SGLog.exception(e);
        }
        return false;
    }

    /**
     * An empty expected value counts as a match. Otherwise the whole file is read into memory and
     * hashed. The comparison is case-sensitive against getMD5's lowercase hex, and any exception
     * leaves the result false.
     */
    private boolean checkDownloadFileMd5IsEquals(String fileAbsPath, String fileMd5Value) {
        if (TextUtils.isEmpty(fileMd5Value)) {
            return true;
        }
        boolean isResult = false;
        try {
            File f = new File(fileAbsPath);
            FileInputStream inputStream = new FileInputStream(f);
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            int len = 0;
            while ((len = inputStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, len);
            }
            byte[] fos = outStream.toByteArray();
            outStream.close();
            inputStream.close();
            byte[] key = fos;
            String md5 = DeviceUpgradeManage.getMD5(key);
            isResult = md5.equals(fileMd5Value);
            SGLog.msg("md5=" + md5 + ",  fileMd5Value=" + fileMd5Value + ",isResult=" + isResult);
        } catch (Exception e) {
            SGLog.msg("checkDownloadFileMd5IsEquals error.....");
            SGLog.exception(e);
        }
        return isResult;
    }

    /**
     * 获取远程文件大小
     */
    public long getRemoteFileSize(String url) {
        // This is a blocking GET, which is why onNext calls it off the main thread. The "identity"
        // encoding asks for the raw body so its Content-Length matches the stored byte count.
        // OkHttp reports -1 when the length is unknown, and this method returns 0 after an
        // IOException.
        long length = 0;
        Response response = null;
        Request request = new Request.Builder().url(url).addHeader("Accept-Encoding", "identity").build();
        try {
            response = okHttpClient.newCall(request).execute();
            length = response.body().contentLength();
            SGLog.msg("getRemoteFileSize===" + length);
            response.close();
        } catch (IOException e) {
            if (response != null) {
                response.close();
            }
            e.printStackTrace();
            SGLog.msg("getRemoteFileSize error.....");
            SGLog.exception(e);
        }
        return length;
    }

    /**
     * 获取MD5值
     */
    public static String getMD5(byte[] key) {
        // Produces 32 lowercase hex characters. Each byte is masked to 0..255 and padded to two
        // digits, so 0x0A becomes "0a" rather than "a". On an exception it returns an empty
        // string.
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] digest = md5.digest(key);
            StringBuffer keyMd5 = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                if (Integer.toHexString(0xFF & digest[i]).length() == 1) {
                    keyMd5.append("0").append(Integer.toHexString(0xFF & digest[i]));
                } else {
                    keyMd5.append(Integer.toHexString(0xFF & digest[i]));
                }
            }
            return keyMd5.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Odd-length input is padded on the left, so "abc" becomes "0abc", which gives {0x0A,
     * (byte)0xBC = -68}. Each pair is parsed in base 16, so a non-hex character throws
     * NumberFormatException.
     */
    public static byte[] hexStr2bytes(String strS) {
        if (strS.length() % 2 != 0) {
            strS = "0" + strS;
        }
        char[] chars = strS.toCharArray();
        int len = chars.length / 2;
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++) {
            int index = i * 2;
            int b = Integer.parseInt((new String(new char[]{chars[index], chars[index + 1]})), 16);
            bytes[i] = (byte) b;
        }
        return bytes;
    }
}
