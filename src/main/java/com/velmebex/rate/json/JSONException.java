package com.velmebex.rate.json;

/**
 * Unchecked error of the rate JSON reader: malformed text, a missing key or a value of another type.
 */
public class JSONException extends RuntimeException {
    public JSONException(String message) {
        super(message);
    }

    public JSONException(String message, Throwable cause) {
        super(message, cause);
    }
}
