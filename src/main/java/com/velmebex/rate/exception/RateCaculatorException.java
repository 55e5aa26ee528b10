package com.velmebex.rate.exception;

/**
 * Thrown by the pricing calculators when an input or rule makes a price impossible to compute.
 * The code tells callers which check failed (e.g. 10: no price segment matched, 11: illegal
 * discount rate); the message describes it.
 */
public class RateCaculatorException extends RuntimeException {
    private final int code;

    public RateCaculatorException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
