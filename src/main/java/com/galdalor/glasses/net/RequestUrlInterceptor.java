package com.galdalor.glasses.net;

import android.text.TextUtils;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Points each request that names a server in its url_name header at that server: for
 * "loaclfile", RetrofitClient.API_SERVICE while ISUSEINGWEBSERVER is set, else the backup server
 * when one is set. The path and query stay.
 */
public class RequestUrlInterceptor implements Interceptor {
    /**
     * Used only for routing. It is removed before the request leaves.
     */
    private static final String URL_NAME = "url_name";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String urlName = request.header(URL_NAME);
        if (urlName == null) {
            return chain.proceed(request);
        }
        // The header is dropped even when no server is chosen.
        Request.Builder builder = request.newBuilder().removeHeader(URL_NAME);
        String server = null;
        // Any other name leaves the URL unchanged.
        if ("loaclfile".equals(urlName)) {
            // Read on every request, so a change to these fields applies from the next call.
            if (RetrofitClient.ISUSEINGWEBSERVER) {
                server = RetrofitClient.API_SERVICE;
            } else if (!TextUtils.isEmpty(RetrofitClient.NGINX_SERVICE_BACKUP)) {
                server = RetrofitClient.NGINX_SERVICE_BACKUP;
            }
        }
        HttpUrl serverUrl = server == null ? null : HttpUrl.parse(server);
        if (serverUrl != null) {
            HttpUrl url = request.url().newBuilder()
                    .scheme(serverUrl.scheme())
                    .host(serverUrl.host())
                    .port(serverUrl.port())
                    .build();
            builder.url(url);
        }
        return chain.proceed(builder.build());
    }
}
