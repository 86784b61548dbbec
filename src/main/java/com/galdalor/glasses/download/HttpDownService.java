/*
 * Retrofit interface that streams the body of a GET request to any full URL, emitted through an
 * RxJava Observable.
 */
package com.galdalor.glasses.download;

import io.reactivex.Observable;

import okhttp3.ResponseBody;

import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * download service
 *
 */
public interface HttpDownService {
    @Streaming
    @GET
    Observable<ResponseBody> download(@Url String url);
}
