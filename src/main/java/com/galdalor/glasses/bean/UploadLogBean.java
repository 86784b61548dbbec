package com.galdalor.glasses.bean;

/**
 * Answer to a log upload; errorCode "OK" means the files were taken.
 */
public class UploadLogBean extends ResponseBean {
}
