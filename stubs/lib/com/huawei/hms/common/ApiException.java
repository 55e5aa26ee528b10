// Stand-in for com.huawei.hms.common.ApiException (Huawei HMS is not served).
package com.huawei.hms.common;

/** Failure of an HMS call, with its status code. */
public class ApiException extends Exception {
    private final int statusCode;

    public ApiException(int statusCode, String message) {
        super(statusCode + ": " + message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
