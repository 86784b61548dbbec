/*
 * Declares the three HTTP calls the app makes: an app upgrade check, a log upload and a device
 * upgrade lookup. RetrofitClient.create turns the interface into a proxy, and each path resolves
 * against that client's base url. Every call carries the url_name:loaclfile header.
 */
package com.galdalor.glasses.net;

import com.galdalor.glasses.bean.AppUpgradeInfoBean;
import com.galdalor.glasses.bean.DeviceUpgradeInfoBean;
import com.galdalor.glasses.bean.UploadLogBean;

import java.util.List;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * 网络接口
 *
 */

public interface BaseApiService {
    @GET("mirror_oss/mirror.fr/update/android_TCL-Mirroring.json")
    @Headers("url_name:loaclfile")
    Call<AppUpgradeInfoBean> getAppUpgradeInfo();

    /**
     * Sends each part in the list as its own multipart section, with appName placed in the URL
     * path.
     */
    @Multipart
    @Headers("url_name:loaclfile")
    @POST("sage-admin/apps/{appName}/logs")
    Call<UploadLogBean> uploadLogFiles(@Path("appName")String appName, @Part List<MultipartBody.Part> params);

    /**
     * A POST with no body; vid, pid and productVersion all go into the URL query string.
     */
    @Headers("url_name:loaclfile")
    @POST("mirror_admin/product_files/devices/suitable")
    Call<DeviceUpgradeInfoBean> getDeviceUpgradeInfo(@Query("vid") int vid, @Query("pid") int pid, @Query("productVersion") String productVersion);
}
