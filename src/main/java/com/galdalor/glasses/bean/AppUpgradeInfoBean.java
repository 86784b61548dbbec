package com.galdalor.glasses.bean;

import java.util.List;

/**
 * The app-info file of the update server: one entry for each published Android build.
 */
public class AppUpgradeInfoBean extends ResponseBean {
    /**
     * Null when the answer has no android list, so check before reading.
     */
    private List<AppInfoBean> android;

    public List<AppInfoBean> getAndroid() {
        return android;
    }

    public static class AppInfoBean {
        private DataBean data;

        public DataBean getData() {
            return data;
        }
    }

    public static class DataBean {
        /**
         * Stays 0 when the answer carries no versionCode.
         */
        private int versionCode;

        public int getVersionCode() {
            return versionCode;
        }
    }
}
