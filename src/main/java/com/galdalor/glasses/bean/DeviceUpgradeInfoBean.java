package com.galdalor.glasses.bean;

/**
 * The newest firmware package the update server holds for a device's vid and pid.
 */
public class DeviceUpgradeInfoBean extends ResponseBean {
    private String productVersion;
    private String fileUrl;
    /**
     * Checksum of the file at fileUrl, as the server gives it. Null when absent.
     */
    private String md5Value;

    public String getProductVersion() {
        return productVersion;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public String getMd5Value() {
        return md5Value;
    }
}
