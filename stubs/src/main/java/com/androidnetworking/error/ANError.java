package com.androidnetworking.error;

/**
 * Stand-in for Fast Android Networking's error, which no registry serves: the HTTP status of a
 * refused request, or 0 when no answer came (no connection, or the request was cancelled).
 */
public class ANError extends Exception {

    private final int errorCode;

    public ANError(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
