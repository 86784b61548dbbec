package com.galdalor.glasses.bean;

/**
 * Error codes of the update server that the app tells the user about.
 */
public class ErrorCode {
    /**
     * Compare with the constant first, because getErrorCode may be null.
     */
    public static final String FAILED = "FAILED";
    public static final String SERVER_ERROR = "SERVER_ERROR";
}
