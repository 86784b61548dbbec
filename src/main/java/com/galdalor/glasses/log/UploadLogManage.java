/*
 * Lazily created single instance that writes cached logs to a file on a background thread, uploads
 * the log directory through the presenter, and deletes local logs once the server answers with
 * error code OK. The presenter is attached to this object in the constructor, so its callbacks
 * arrive at onUploadLogFiles or onFailure.
 */
package com.galdalor.glasses.log;

import android.text.TextUtils;
import android.util.Log;

import com.galdalor.glasses.bean.UploadLogBean;
import com.galdalor.screenrecorder.ctrl.SGLog;
import com.galdalor.screenrecorder.util.MirrFileUtil;

public class UploadLogManage implements UploadLogContract.View {

    private UploadLogPresenter uploadLogPresenter;
    private String TAG = UploadLogManage.class.getSimpleName();

    private UploadLogManage() {
        uploadLogPresenter = new UploadLogPresenter();
        uploadLogPresenter.attachView(this);
    }

    private static UploadLogManage instance;

    public static UploadLogManage getInstance() {
        if (instance == null) {
            instance = new UploadLogManage();
        }
        return instance;
    }

    public void uploadLogcat(boolean isError) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The cache is flushed to disk first, so the existence check and the upload see
                // the latest log lines.
                MirrFileUtil.cacheLogWriteToFile(isError);
                if (MirrFileUtil.logFileIsExists()) {
                    String path = MirrFileUtil.APK_FILE_PATH;
                    SGLog.msg("uploadLogcat file path:" + path);
                    if (!TextUtils.isEmpty(path)) {
                        uploadLogPresenter.uploadLogFiles(path);
                    }
                }
            }
        }).start();
    }

    @Override
    public void onUploadLogFiles(UploadLogBean bean) {
        if (bean != null) {
            String errorCode = bean.getErrorCode();
            // Only an exact "OK" error code triggers deletion; any other code, or an empty one,
            // leaves the files in place.
            if (!TextUtils.isEmpty(errorCode) && errorCode.equals("OK")) {
                boolean delete = MirrFileUtil.deleteAllLogFile();
                Log.e(TAG, "deleteAllLogFile......" + delete);
            }
        } else {
            // A null bean comes from an HTTP response without a usable body, so nothing is
            // deleted.
            SGLog.msg(TAG + " :onUploadLogFiles bean is null....");
        }
    }

    @Override
    public void onFailure(Throwable e) {
        e.printStackTrace();
        SGLog.msg(TAG + " :" + e.getLocalizedMessage());
    }
}
