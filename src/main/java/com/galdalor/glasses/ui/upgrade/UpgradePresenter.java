/*
 * Runs the model's upgrade-info calls asynchronously and hands each outcome to the attached view.
 * All three methods follow one pattern: enqueue the call, turn a missing body or a body carrying
 * an error code into null, and pass that to the matching view callback. Transport failures go to
 * the view's onFailure instead. Callers only start a request; results arrive later through the
 * view.
 */
package com.galdalor.glasses.ui.upgrade;

import android.text.TextUtils;

import com.galdalor.glasses.base.BasePresenter;
import com.galdalor.glasses.bean.AppUpgradeInfoBean;
import com.galdalor.glasses.bean.DeviceUpgradeInfoBean;
import com.galdalor.screenrecorder.ctrl.SGLog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UpgradePresenter extends BasePresenter<UpgradeContract.View> implements UpgradeContract.Presenter {
    /**
     * Created once in the constructor, so every request from this presenter goes through the same
     * UpgradeModel.
     */
    private UpgradeContract.Model model;

    public UpgradePresenter() {
        model = new UpgradeModel();
    }

    @Override
    public void getAppUpgradeInfo() {
        // enqueue returns at once, and Retrofit later invokes onResponse or onFailure, on the
        // Android main thread by default.
        model.getAppUpgradeInfo().enqueue(new Callback<AppUpgradeInfoBean>() {
            @Override
            public void onResponse(Call<AppUpgradeInfoBean> call, Response<AppUpgradeInfoBean> response) {
                // body() is null for non-2xx responses, so an HTTP error also reaches the view as
                // null.
                AppUpgradeInfoBean bean = response.body();
                if (bean != null) {
                    String errorCode = bean.getErrorCode();
                    // A body whose error code is non-empty is logged and dropped. For example,
                    // error code "E1" with message "bad id" yields one log line and a null result,
                    // while an empty or null code lets the bean through.
                    if (!TextUtils.isEmpty(errorCode)) {

                        SGLog.msg("getAppUpgradeInfo onResponse errorCode:" + errorCode + ", errorMsg: " + bean.getErrorMessage());
                        bean = null;
                    }
                }
                mView.onAppUpgradeInfo(bean);
            }

            @Override
            public void onFailure(Call<AppUpgradeInfoBean> call, Throwable t) {
                // Network or conversion errors bypass onErrorMessage and use onFailure, which the
                // view inherits from BaseView.
                mView.onFailure(t);
            }
        });
    }

    @Override
    public void getACBDeviceUpgradeInfo(int productId, int productType, String version) {
        model.getACBDeviceUpgradeInfo(productId, productType, version).enqueue(new Callback<DeviceUpgradeInfoBean>() {
            @Override
            public void onResponse(Call<DeviceUpgradeInfoBean> call, Response<DeviceUpgradeInfoBean> response) {
                DeviceUpgradeInfoBean bean = response.body();
                if (bean != null) {
                    String errorCode = bean.getErrorCode();
                    if (!TextUtils.isEmpty(errorCode)) {
                        SGLog.msg("getACBDeviceUpgradeInfo onResponse errorCode:" + errorCode + ", errorMsg: " + bean.getErrorMessage());
                        bean = null;
                    }
                }
                // The ACB and AR callbacks apply the same null-on-error rule as the app call.
                mView.getACBDeviceUpgradeInfo(bean);
            }

            @Override
            public void onFailure(Call<DeviceUpgradeInfoBean> call, Throwable t) {
                mView.onFailure(t);
            }
        });
    }

    @Override
    public void getARDeviceUpgradeInfo(int productId, int productType, String version) {
        model.getARDeviceUpgradeInfo(productId, productType, version).enqueue(new Callback<DeviceUpgradeInfoBean>() {
            @Override
            public void onResponse(Call<DeviceUpgradeInfoBean> call, Response<DeviceUpgradeInfoBean> response) {
                DeviceUpgradeInfoBean bean = response.body();
                if (bean != null) {
                    String errorCode = bean.getErrorCode();
                    if (!TextUtils.isEmpty(errorCode)) {
                        SGLog.msg("getARDeviceUpgradeInfo onResponse errorCode:" + errorCode + ", errorMsg: " + bean.getErrorMessage());
                        bean = null;
                    }
                }
                mView.getARDeviceUpgradeInfo(bean);
            }

            @Override
            public void onFailure(Call<DeviceUpgradeInfoBean> call, Throwable t) {
                mView.onFailure(t);
            }
        });
    }


}
