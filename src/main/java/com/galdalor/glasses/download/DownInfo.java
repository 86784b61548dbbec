/*
 * Carries one download's settings and result between the caller and HttpDownManager. The source
 * URL is fixed at construction, the save path and listener are set before startDown, and the
 * manager fills in the length once the file is written.
 */
package com.galdalor.glasses.download;

import com.galdalor.glasses.download.listener.HttpDownOnNextListener;

/**
 * One download: where from, where to, how far it got and who hears of it.
 */
public class DownInfo {
    private String url;
    private String savePath;
    /**
     * Read on each progress step; updateProgress reaches the listener only while this is true.
     */
    private boolean updateProgress;
    private HttpDownOnNextListener<DownInfo> listener;
    /**
     * Set after writing: the server's Content-Length, or the bytes actually read when the server
     * gave none.
     */
    private long countLength;

    public DownInfo(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public boolean isUpdateProgress() {
        return updateProgress;
    }

    public void setUpdateProgress(boolean updateProgress) {
        this.updateProgress = updateProgress;
    }

    public HttpDownOnNextListener<DownInfo> getListener() {
        return listener;
    }

    public void setListener(HttpDownOnNextListener<DownInfo> listener) {
        this.listener = listener;
    }

    public long getCountLength() {
        return countLength;
    }

    public void setCountLength(long countLength) {
        this.countLength = countLength;
    }
}
