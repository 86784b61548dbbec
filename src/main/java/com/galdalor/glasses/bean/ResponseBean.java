package com.galdalor.glasses.bean;

/**
 * The fields every answer of the update server may carry.
 */
public class ResponseBean {
    /**
     * Null when the server sent no code.
     */
    private String errorCode;
    private String errorMessage;

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
