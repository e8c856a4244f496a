package com.qihoo360.accounts.api.http;

/**
 * A call to the account server that failed: the HTTP status, or one of the SDK's own codes
 * (20100 and up).
 */
public class NetworkException extends Exception {
    private final int errorCode;

    public NetworkException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getCode() {
        return errorCode;
    }
}
