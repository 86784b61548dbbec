/*
 * Unchecked exception whose message is either given directly or mapped from a numeric result code
 * to fixed text.
 */
package com.galdalor.glasses.download.exception;

/**
 * download time exception
 *
 */
public class HttpTimeException extends RuntimeException {
    public static final int NO_DATA = 2;

    public HttpTimeException(int resultCode) {
        this(getApiExceptionMessage(resultCode));
    }

    public HttpTimeException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * error code
     */
    private static String getApiExceptionMessage(int code) {
        String message = "";
        switch (code) {
            case NO_DATA:
                message = "无数据";
                break;
            // Any code other than NO_DATA, including zero or a negative value, yields the message
            // "error".
            default:
                message = "error";
                break;
        }
        return message;
    }

}
