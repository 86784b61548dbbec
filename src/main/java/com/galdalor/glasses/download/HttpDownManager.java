/*
 * Fetches the file at a DownInfo's URL with a one-off Retrofit service on a shared OkHttp client,
 * and copies the body to the save path on an RxJava IO thread. startDown turns the listener into
 * an Observer: onStart on subscribe and updateProgress for each chunk. These are followed by
 * onNext with the DownInfo and onComplete, or by onError if the request or the write fails.
 */
package com.galdalor.glasses.download;

import com.galdalor.glasses.download.exception.HttpTimeException;
import com.galdalor.glasses.download.listener.DownloadProgressListener;
import com.galdalor.glasses.download.listener.HttpDownOnNextListener;
import com.galdalor.screenrecorder.ctrl.SGLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

/**
 * Downloads a file through HttpDownService on its own OkHttp client, streams it to the save path
 * and tells the DownInfo's listener how it goes; the callbacks come on the download thread.
 */
public class HttpDownManager {
    /**
     * Seconds, used for both the connect and the read timeout, so a stall between chunks longer
     * than this fails the read.
     */
    private static final int DEFAULT_TIMEOUT = 10;
    private static HttpDownManager instance;
    private final OkHttpClient okHttpClient;

    private HttpDownManager() {
        okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Synchronized so that threads calling it for the first time at the same moment share one
     * instance and one client.
     */
    public static synchronized HttpDownManager getInstance() {
        if (instance == null) {
            instance = new HttpDownManager();
        }
        return instance;
    }

    public void startDown(final DownInfo downInfo) {
        final HttpDownOnNextListener<DownInfo> listener = downInfo.getListener();
        // Throws IllegalArgumentException on a malformed URL, on the caller's thread and before
        // any listener call.
        HttpUrl url = HttpUrl.get(downInfo.getUrl());
        // Retrofit needs a base URL ending in "/", so the download's own scheme, host and port are
        // kept with the path "/" and no query; the full URL is then passed to download().
        HttpDownService service = new Retrofit.Builder()
                .baseUrl(url.newBuilder().encodedPath("/").query(null).build())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(okHttpClient)
                .build()
                .create(HttpDownService.class);
        final DownloadProgressListener progressListener = new DownloadProgressListener() {
            @Override
            public void update(long bytesRead, long contentLength, boolean done) {
                // contentLength is -1 when the server sends no length, so progress is reported
                // only for known sizes.
                if (downInfo.isUpdateProgress() && listener != null && contentLength > 0) {
                    listener.updateProgress(bytesRead, contentLength);
                }
            }
        };
        service.download(downInfo.getUrl())
                .subscribeOn(Schedulers.io())
                .map(body -> {
                    // An IOException thrown here ends the stream with onError instead of onNext.
                    writeFile(body, new File(downInfo.getSavePath()), downInfo, progressListener);
                    return downInfo;
                })
                .subscribe(new Observer<DownInfo>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // With subscribeOn, onSubscribe runs on the thread that called startDown,
                        // so onStart comes there; the later callbacks come on the IO thread.
                        if (listener != null) {
                            listener.onStart();
                        }
                    }

                    @Override
                    public void onNext(DownInfo info) {
                        if (listener != null) {
                            listener.onNext(info);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        SGLog.msg("HttpDownManager download error: " + e.getMessage());
                        if (listener != null) {
                            listener.onError(e);
                        }
                    }

                    @Override
                    public void onComplete() {
                        if (listener != null) {
                            listener.onComplete();
                        }
                    }
                });
    }

    private void writeFile(ResponseBody body, File file, DownInfo downInfo, DownloadProgressListener progressListener) throws IOException {
        // Creates missing folders so that FileOutputStream can open the path; an existing file at
        // that path is overwritten.
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        long count = body.contentLength();
        long read = 0;
        // Both streams are closed on leaving the block, even when a read or a write throws.
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                read += len;
                progressListener.update(read, count, false);
            }
        }
        // An empty body counts as a failure and reaches the listener as onError.
        if (read == 0) {
            throw new HttpTimeException(HttpTimeException.NO_DATA);
        }
        // For example, with no length given and chunks of 8192, 8192 and 1000 bytes, countLength
        // becomes 17384.
        downInfo.setCountLength(count < 0 ? read : count);
        progressListener.update(read, downInfo.getCountLength(), true);
    }
}
