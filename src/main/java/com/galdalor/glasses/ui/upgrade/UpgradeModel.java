/*
 * Builds the Retrofit calls for upgrade info but does not run them, asking the RetrofitClient
 * instance for its base API on every call.
 */
package com.galdalor.glasses.ui.upgrade;

import com.galdalor.glasses.bean.AppUpgradeInfoBean;
import com.galdalor.glasses.bean.DeviceUpgradeInfoBean;
import com.galdalor.glasses.net.RetrofitClient;

import retrofit2.Call;

public class UpgradeModel implements UpgradeContract.Model {

    @Override
    public Call<AppUpgradeInfoBean> getAppUpgradeInfo() {
        return RetrofitClient.getInstance().createBaseApi().getAppUpgradeInfo();
    }

    @Override
    public Call<DeviceUpgradeInfoBean> getACBDeviceUpgradeInfo(int productId, int productType, String version) {
        return RetrofitClient.getInstance().createBaseApi().getDeviceUpgradeInfo(productId, productType, version);
    }

    @Override
    public Call<DeviceUpgradeInfoBean> getARDeviceUpgradeInfo(int productId, int productType, String version) {
        // Both device variants forward the same three arguments to the same getDeviceUpgradeInfo
        // call; they differ only in which presenter path consumes the result.
        return RetrofitClient.getInstance().createBaseApi().getDeviceUpgradeInfo(productId, productType, version);
    }
}
