/*
 * Defines the three roles of the upgrade screen: the model builds Retrofit calls for app and
 * device upgrade info, the presenter runs them, and the view receives each result. Each view
 * result method has a matching presenter method and model method.
 */
package com.galdalor.glasses.ui.upgrade;

import com.galdalor.glasses.base.BaseView;
import com.galdalor.glasses.bean.AppUpgradeInfoBean;
import com.galdalor.glasses.bean.DeviceUpgradeInfoBean;

import retrofit2.Call;

public interface UpgradeContract {
    interface Model {
        Call<AppUpgradeInfoBean> getAppUpgradeInfo();

        Call<DeviceUpgradeInfoBean> getACBDeviceUpgradeInfo(int productId, int productType, String version);

        Call<DeviceUpgradeInfoBean> getARDeviceUpgradeInfo(int productId, int productType, String version);
    }

    interface Presenter {
        void getAppUpgradeInfo();

        void getACBDeviceUpgradeInfo(int productId, int productType, String version);

        void getARDeviceUpgradeInfo(int productId, int productType, String version);
    }

    /**
     * The presenter passes these result methods null when no usable data arrived.
     */
    interface View extends BaseView {
        void onAppUpgradeInfo(AppUpgradeInfoBean appUpdateInfoBean);

        void getACBDeviceUpgradeInfo(DeviceUpgradeInfoBean deviceUpdateInfoBean);

        void getARDeviceUpgradeInfo(DeviceUpgradeInfoBean deviceUpdateInfoBean);

        void onErrorMessage(String errorMsg);
    }
}
