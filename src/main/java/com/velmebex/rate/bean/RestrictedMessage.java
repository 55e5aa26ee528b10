package com.velmebex.rate.bean;

/**
 * A message template of the restricted-delivery rule, keyed by the restriction code (2: over the
 * extra-charge weight, 3: over the maximum weight); "{0}"/"{1}" are filled with weights in kg.
 */
public class RestrictedMessage {
    private Integer code;
    private String message;

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
