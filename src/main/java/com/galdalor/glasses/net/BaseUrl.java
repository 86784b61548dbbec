/*
 * Holds the server base addresses. Both getters return only the release pair, and RetrofitClient
 * reads getAPI and getOSS once into its static defaults.
 */
package com.galdalor.glasses.net;

/**
 * 网络请求地址
 *
 */
public class BaseUrl {
    private static String API = "http://test.api.example";
    private static String OSS = "http://test.oss.example";

    private static final String CLOSED_BETA_API = "http://test.api.example";//预发布版本
    private static final String CLOSED_BETA_OSS = "http://test.oss.example";//预发布版本

    private static final String RELEASE_BETA_API = "https://api.example"; //正式版
    private static final String RELEASE_BETA_OSS = "http://oss.example"; //正式版

    public static String getAPI(){
        return RELEASE_BETA_API;
    }
    public static String getOSS(){
        return RELEASE_BETA_OSS;
    }
}
