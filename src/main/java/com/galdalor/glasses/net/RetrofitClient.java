/*
 * Builds a Retrofit instance on top of an OkHttp client and hands out BaseApiService proxies from
 * it. getInstance() returns one shared client bound to BASE_URL, while the url overloads build a
 * new client on every call. Each response goes first through RequestUrlInterceptor and then
 * through an interceptor that reads a copy of the JSON body and shows a message for two server
 * error codes, before Gson converts it. The RxJava2 adapter lets service methods return
 * Observables, and schedulersTransformer moves their work to the io scheduler and their results to
 * the main thread.
 */
package com.galdalor.glasses.net;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.galdalor.glasses.MainApplication;
import com.galdalor.glasses.R;
import com.galdalor.glasses.bean.ErrorCode;
import com.galdalor.glasses.bean.ResponseBean;
import com.galdalor.screenrecorder.ctrl.SGLog;
import com.galdalor.screenrecorder.util.ToastUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.Buffer;
import okio.BufferedSource;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 初始化Retrofit单例类
 *
 */

public class RetrofitClient {
    private static final String TAG = "RetrofitClient";
    /**
     * In seconds, applied to connect and write only; reads keep OkHttp's default timeout.
     */
    private static final int    DEFAULT_TIMEOUT = 10;

    public static String API_SERVICE = BaseUrl.getAPI();
    public static String OSS_SERVICE = BaseUrl.getOSS();
    public static String NGINX_SERVICE_BACKUP = "";
    /**
     * Read when the class loads; the singleton and any empty url passed in use it. Because
     * SingletonHolder loads lazily, changing BASE_URL before the first getInstance() call changes
     * the singleton's base url.
     */
    public static String BASE_URL = BaseUrl.getAPI();
    /**
     * Static and rebuilt by every constructor, so it ends up holding the client of the most
     * recently built RetrofitClient; each Retrofit instance still uses the client it was built
     * with.
     */
    private static OkHttpClient okHttpClient;
    // Each client keeps its own, so a client for another url leaves the singleton's as it is.
    private Retrofit retrofit;
    public static volatile boolean  ISUSEINGWEBSERVER = true;//是否访问ING版本服务器
    public static volatile boolean ISSTOPUSEPUBLICBETA = false;  //默认没有停止使用公测

    /**
     * Holds the last proxy returned by createBaseApi.
     */
    private BaseApiService baseApiService;

    //单例模式,使用时候RetrofitClient.getInstance() 调用
    private static class SingletonHolder {
        /**
         * The JVM runs this initializer once, on the first getInstance() call, even when callers
         * arrive concurrently.
         */
        private static RetrofitClient INSTANCE = new RetrofitClient();
    }
    public static RetrofitClient getInstance() {
        return SingletonHolder.INSTANCE;
    }
    /**
     * Not cached: every call builds a new Retrofit and replaces the static okHttpClient.
     */
    public static RetrofitClient getInstance(String url) {
        return new RetrofitClient(url);
    }
    public static RetrofitClient getInstance(String url, Map<String, String> headers) {
        return new RetrofitClient(url, headers);
    }

    private RetrofitClient() {
        this(BASE_URL, null);
    }

    private RetrofitClient(String url) {
        this(url, null);
    }

    /**
     * Fallback charset for response bodies whose Content-Type names none.
     */
    private final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * 构造方法私有
     *
     * @param url
     * @param headers
     */
    private RetrofitClient(String url, Map<String, String> headers) {

        // Null or empty falls back to the default, so getInstance("") makes a separate client with
        // the singleton's base url.
        if (TextUtils.isEmpty(url)) {
            url = BASE_URL;
        }

        //添加拦截器
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        // NONE logs nothing; raising the level is enough to turn on logging for network traffic.
        interceptor.setLevel(HttpLoggingInterceptor.Level.NONE);

        // 创建OKhttpClient
        okHttpClient = new OkHttpClient.Builder()
                .addNetworkInterceptor(interceptor)
                .connectTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS) // 连接超时
                .writeTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS) // 超时设置
                .addInterceptor(new RequestUrlInterceptor())
                .addInterceptor(new okhttp3.Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        // Proceeds first, so the checks below look at the real server response.
                        Response response = chain.proceed(chain.request());
                        String resultStr = "";
                        try {
                            ResponseBody responseBody = response.body();
                            if (responseBody != null) {
                                BufferedSource source = responseBody.source();
                                // Buffer the entire body.
                                source.request(Long.MAX_VALUE);
                                Buffer buffer = source.getBuffer();
                                MediaType contentType = responseBody.contentType();
                                Charset charset = UTF8;
                                if (contentType != null) {
                                    // Takes the charset declared in Content-Type or else UTF-8:
                                    // "application/json; charset=ISO-8859-1" gives ISO-8859-1,
                                    // while plain "application/json" gives UTF-8.
                                    charset = contentType.charset(UTF8);
                                }
                                // Reads from a clone so the original buffer stays unread; without
                                // the clone the body would be used up here and the Gson converter
                                // would get nothing.
                                resultStr = buffer.clone().readString(charset);
                                Gson gson = new Gson();
                                // An empty body yields null, and non-JSON text throws; both cases
                                // end in the catch below.
                                ResponseBean responseBean = gson.fromJson(resultStr, ResponseBean.class);
                                String errorCode = responseBean.getErrorCode();
                                // Only these two codes raise a message; any other code, or a
                                // missing one, passes with no message.
                                if (ErrorCode.FAILED.equals(errorCode)) { //失败
                                    ToastUtil.getInstance().threadToastMyView(MainApplication.getContext().getString(R.string.request_server_error) + ":" + "failed");
                                } else if (ErrorCode.SERVER_ERROR.equals(errorCode)) {
                                    ToastUtil.getInstance().threadToastMyView(MainApplication.getContext().getString(R.string.request_server_error) + ":" + "server_error");
                                }
                            }
                        } catch (Exception e) {
                            // resultStr is still empty if the failure came before the body was
                            // read.
                            SGLog.msg("error Json :" + resultStr);
                            SGLog.exception(e);
                        }
                        // The response is returned unchanged whether or not the check failed, so
                        // this step never fails a request.
                        return response;
                    }
                })
                .build();

        // 获取retrofit的实例
        retrofit = new Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create()) //支持RxJava平台
                .client(okHttpClient)
                .build();
    }

    /**
     * Each call replaces baseApiService with a new proxy.
     */
    public BaseApiService createBaseApi() {
        baseApiService = create(BaseApiService.class);
        return baseApiService;
    }


    /**
     * Rejects a null class before Retrofit reads its annotations to build the proxy.
     */
    public <T> T create(Class<T> service) {
        if (service == null) {
            throw new RuntimeException("Api service is null!");
        }
        return retrofit.create(service);
    }

    /**
     * 线程调度器  执行在主线程
     */
    ObservableTransformer schedulersTransformer = new ObservableTransformer() {
        @Override
        public ObservableSource apply(Observable observable) {
            // subscribeOn runs the HTTP call off the main thread, observeOn lets subscribers touch
            // views, and unsubscribeOn keeps disposal, which cancels the call, on io as well.
            return ((Observable) observable).subscribeOn(Schedulers.io())
                    .unsubscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());//执行在主线程
        }
    };
}
