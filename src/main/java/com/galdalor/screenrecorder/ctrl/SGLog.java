/*
 * Static logging facade that sends each message to a LogInterface backend, which the static
 * initializer sets to the Android log under the tag SGMirr. msg and err also pass each line,
 * prefixed with the tag, to MirrFileUtil.cacheLog, while printf goes to the backend only. Helpers
 * format byte ranges as hex, turn exceptions into full stack traces, and append timestamped lines
 * to a log file on storage.
 */
package com.galdalor.screenrecorder.ctrl;

import android.util.Log;

import com.galdalor.screenrecorder.util.MirrFileUtil;
import com.galdalor.screenrecorder.util.StorageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;

public abstract class SGLog {
    private static String TAG = "SGMirr";

    private static LogInterface logger = null;

    private interface LogInterface {
        void printf(String fmt, Object... args);
        void err(String message);
        void msg(String message);
    }

    /**
     * Console backend that prints to standard output and standard error.
     */
    private static class WindowLog implements LogInterface {

        @Override
        public void printf(String fmt, Object... args) {
            System.out.println(String.format(fmt, args));
        }

        @Override
        public void err(String message) {
            System.err.println(message);
        }

        @Override
        public void msg(String message) {
            System.out.println(message);
        }
    }

    private static class AndroidLog implements LogInterface {

        @Override
        public void printf(String fmt, Object... args) {
            Log.i(TAG, String.format(fmt, args));
        }

        @Override
        public void err(String message) {
            Log.e(TAG, message);
        }

        @Override
        public void msg(String message) {
            Log.i(TAG, message);
        }
    }

    static {
        System.out.println("this is not window.");
        logger = new AndroidLog();
    }

    public static void printf(String fmt, Object... args) {
        logger.printf(fmt, args);
    }

    public static void err(String message) {
        logger.err(message);
        MirrFileUtil.cacheLog(TAG + ": " + message);
    }

    public static void msg(String message) {
        logger.msg(message);
        MirrFileUtil.cacheLog(TAG + ": " + message);
    }


    /**
     * Appends one line of the form "[time tag/level] : message" to Logcat/mylog.txt under
     * StorageUtils.APK_FILE_PATH, creating the folder and the file when absent. An I/O failure is
     * only reported to the Android log.
     */
    public static void saveLogToSDCard(String tag, String level, String message)
    {
        // 获得当前时间
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try
        {
            String path = StorageUtils.APK_FILE_PATH + File.separator + "Logcat";
            File dirsFile = new File(path);
            if (!dirsFile.exists())
            {
                dirsFile.mkdirs();
            }
            File file = new File(path, "mylog.txt");

            if (!file.exists())
            {
                file.createNewFile();
            }
            try (OutputStream fos = new FileOutputStream(file, true)) {
                String logContext = "[" + format.format(System.currentTimeMillis()) + " " + tag + "/" + level + "] : " + message + "\n";
                fos.write(logContext.getBytes());
            }
        } catch (IOException e)
        {
            Log.e(TAG, "" + Log.getStackTraceString(e));
            e.printStackTrace();
        }
    }

    public static void dump(byte[] buffer, int offset, int len) {
        dump("", buffer, offset, len);
    }

    /**
     * Each byte becomes two lowercase hex digits and a space. If the range runs past the array,
     * the exception is logged and the bytes formatted so far are still printed.
     */
    public static void dump(String intro, byte[] buffer, int offset, int len) {
        String show = intro.equals("") ? intro : intro+": ";
        try {
            for (int i = 0; i < len; i++) {
                show += String.format("%02x ", buffer[offset+i]);
            }
        } catch (Exception e) {
            exception(e);
        }

        msg(show);
    }

    /**
     * The whole stack trace goes through err, so it reaches both the Android log and the cached
     * log.
     */
    public static void exception(Exception e) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        e.printStackTrace(printWriter);
        err(stringWriter.toString() + "\n");
    }
}
