/*
 * Keeps an in-memory log of timestamped messages and, on request, writes it into a rotating set of
 * text files under the app's external files folder. Every write first lists the folder
 * newest-first through getFileSort/getFiles, deletes the oldest entries past the limit, then
 * creates the new file and broadcasts a media-scan request for it. Raw mirror data is appended to
 * files through the saveMirror variants. The folder paths are computed when the class loads, so
 * MirrorPreferenceHelper.getContext() must already return a context by then.
 */
package com.galdalor.screenrecorder.util;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.galdalor.screenrecorder.ctrl.MirrorPreferenceHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class MirrFileUtil {

    public static final String APK_FOLDER_PATH = ContextCompat.getExternalFilesDirs(MirrorPreferenceHelper.getContext(), null)[0].getAbsolutePath();
    public static final String APK_FILE_PATH = APK_FOLDER_PATH + File.separator + "Logcat";
    public static final String DEV_LOG_FILE_PATH = APK_FOLDER_PATH + File.separator + "DevLog";

    /**
     * Shared by cacheLog and writeLogToFile; both are synchronized on the class, so the list and
     * the SimpleDateFormat instances are not used concurrently by them.
     */
    private static List<String> cacheLogList = new ArrayList<String>();

    private static int newLogCount = 0;
    private static int msgcount = 5000;

    private static SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
    private static SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
    private static int fileNum = 10;

    /**
     * Appends "MM-dd HH:mm:ss.SSS" plus two spaces plus the message. After every 5000th call the
     * whole cache is cleared and the count restarts, so a later file holds only messages since the
     * last clear.
     */
    public static synchronized void cacheLog(String logmsg) {
        newLogCount++;
        Date date = new Date(System.currentTimeMillis());
        String currenttimestr = formatter.format(date);

        cacheLogList.add(currenttimestr + "  " + logmsg);
        if (cacheLogList.size() > msgcount) {
            cacheLogList.remove(0);
        }

        if (newLogCount >= msgcount) {
            newLogCount = 0;
            cacheLogList.clear();
        }
    }

    /**
     * True only if the Logcat folder exists and lists at least one entry. Any exception, such as a
     * null listing, is printed and yields false.
     */
    public static boolean logFileIsExists() {
        boolean exists = false;
        try {
            File file = new File(APK_FILE_PATH);
            if (file.exists() && file.listFiles().length > 0) {
                exists = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return exists;
    }

    /**
     * Matches names containing "ErrorLog-", which includes the "ErrorLog---" files written when
     * isAbandon is true.
     */
    public static boolean errorLogFileIsExists() {
        try {
            File file = new File(APK_FILE_PATH);
            if (file.exists()) {
                File[] files = file.listFiles();

                if (files.length > 0) {
                    for (File logfile : files) {
                        if (logfile.getName().contains("ErrorLog-")) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public static synchronized void cacheLogWriteToFile(boolean isAbandon) {
        writeLogToFile(isAbandon);
    }

    /**
     * The cache is written but not cleared, so the next write repeats these lines.
     */
    private static synchronized void writeLogToFile(boolean isAbandon) {
        try {
            File file = new File(APK_FILE_PATH);
            if (!file.exists()) {
                file.mkdirs();
            }

            List<File> fileslist = getFileSort(APK_FILE_PATH);

            int filelistSum = fileslist.size();
            // getFileSort returns newest first, so deleting from the end removes the oldest. With
            // 12 files, the 2 oldest go, leaving 10. With exactly 10, the single oldest goes,
            // leaving 9. Files in subfolders count too.
            if (filelistSum >= MirrFileUtil.fileNum) {
                int delsum = filelistSum - MirrFileUtil.fileNum;
                if (delsum != 0) {

                    for (int i = 1; i <= delsum; i++) {
                        fileslist.get(filelistSum - i).delete();
                    }
                } else {
                    fileslist.get(filelistSum - 1).delete();
                }
            }

            Date date = new Date(System.currentTimeMillis());
            String currenttimestr = formatter2.format(date);

            String fileName = "";
            if (isAbandon) {
                // The name carries the device model and a timestamp to the second, so two writes
                // in the same second with the same flag reuse one name and the second overwrites
                // the first.
                fileName = "ErrorLog---" + android.os.Build.MODEL + "---" + currenttimestr + "-log.txt";
            } else {
                fileName = "NormalLog---" + android.os.Build.MODEL + "---" + currenttimestr + "-log.txt";
            }

            File file2 = new File(APK_FILE_PATH, fileName);
            try (FileWriter writer = new FileWriter(file2)) {
                for (String log : cacheLogList) {
                    writer.write(log);
                    writer.write("\r\n");
                }

                writer.flush();
            }

            notifySystemToScan(file2);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 递归删除日志目录下所有文件
     */
    public static boolean deleteAllLogFile() {
        // The Logcat folder itself is deleted along with its contents. That folder also holds the
        // mirror files written by saveMirror.
        File file = new File(APK_FILE_PATH);

        try {
            return deletefile(file);
        } catch (Exception e) {
            Log.e("MirrFileUtil", e
                    .getMessage());
            return false;
        }
    }

    /**
     * 进行文件删除操作
     */
    public static boolean deletefile(File file) {
        // Only the top-level delete result is returned. Failed child deletions are ignored, but
        // they leave a directory non-empty so its own delete then fails.
        if (!file.exists()) {
            return false;
        }
        if (file.isDirectory()) {
            // 如果是文件夹调用删除文件夹方法
            for (File f : file.listFiles()) {
                deletefile(f);
            }
        }

        // 删除文件或文件夹
        return file.delete();
    }

    public static void notifySystemToScan(File file) {
        Uri data = Uri.fromFile(file);
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, data);
        MirrorPreferenceHelper.getContext().sendBroadcast(intent);
    }

    /**
     * Appends to mirror.raw in the Logcat folder. The 1 GiB cap (1073741824 bytes) is checked
     * before writing, so the file can end up one buffer past it. This file is counted by the log
     * rotation.
     */
    public static void saveMirror(byte[] buf) {

        try {

            File file = new File(APK_FILE_PATH);
            if (!file.exists()) {
                file.mkdirs();
            }

            File file2 = new File(APK_FILE_PATH, "mirror.raw");

            if (file2.length() >= 1024 * 1024 * 1024) {
                return;
            }

            try (FileOutputStream writer = new FileOutputStream(file2, true)) {
                writer.write(buf);
            }

            notifySystemToScan(file2);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends to mirrordata.raw directly in the external files folder, outside the rotation, with
     * no size cap. deleteLastMirrorFile removes this same file.
     */
    public static void saveMirror22(byte[] buf) {

        try {

            File file = new File(APK_FOLDER_PATH);
            if (!file.exists()) {
                file.mkdirs();
            }

            File file2 = new File(APK_FOLDER_PATH, "mirrordata.raw");

            try (FileOutputStream writer = new FileOutputStream(file2, true)) {
                writer.write(buf);
            }

            notifySystemToScan(file2);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void deleteLastMirrorFile() {

        try {
            File file = new File(APK_FOLDER_PATH, "mirrordata.raw");

            if (file.exists()) {
                file.delete();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as saveMirror(byte[]) but appends to the named file in the Logcat folder.
     */
    public static void saveMirror(byte[] buf, String fileName) {

        try {

            File file = new File(APK_FILE_PATH);
            if (!file.exists()) {
                file.mkdirs();
            }

            File file2 = new File(APK_FILE_PATH, fileName);

            if (file2.length() >= 1024 * 1024 * 1024) {
                return;
            }


            try (FileOutputStream writer = new FileOutputStream(file2, true)) {
                writer.write(buf);
            }

            notifySystemToScan(file2);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sorts by descending lastModified. Collections.sort is stable, so files with equal times keep
     * their listing order.
     */
    public static List<File> getFileSort(String path) {

        List<File> list = getFiles(path, new ArrayList<File>());

        if (list != null && list.size() > 0) {

            // newest first
            Collections.sort(list, new Comparator<File>() {

                public int compare(File file, File newFile) {
                    if (file.lastModified() < newFile.lastModified()) {
                        return 1;
                    } else if (file.lastModified() == newFile.lastModified()) {
                        return 0;
                    } else {
                        return -1;
                    }

                }

            });

        }

        return list;
    }

    /**
     * Recursively adds every non-directory file beneath realpath to files and returns the same
     * list. A path that is not a directory, or one whose listing is null, adds nothing.
     */
    public static List<File> getFiles(String realpath, List<File> files) {

        File realFile = new File(realpath);
        if (realFile.isDirectory()) {
            File[] subfiles = realFile.listFiles();
            if (subfiles != null) {
                for (File file : subfiles) {
                    if (file.isDirectory()) {
                        getFiles(file.getAbsolutePath(), files);
                    } else {
                        files.add(file);
                    }
                }
            }
        }

        return files;
    }
}
