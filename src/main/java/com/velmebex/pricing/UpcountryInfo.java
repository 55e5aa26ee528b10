/*
 * Pairs an upcountry flag with the matching upcountry postal code entry; both fields start null
 * until their setters run.
 */
package com.velmebex.pricing;

import com.velmebex.rate.bean.UpcountryPostalCode;

public class UpcountryInfo {
    /**
     * Boxed Boolean, so it can be null; unboxing it in a condition then throws
     * NullPointerException.
     */
    private Boolean upcountry;
    private UpcountryPostalCode upcountryPostalCode;

    public Boolean getUpcountry() {
        return upcountry;
    }

    public UpcountryPostalCode getUpcountryPostalCode() {
        return upcountryPostalCode;
    }

    public void setUpcountry(Boolean upcountry) {
        this.upcountry = upcountry;
    }

    public void setUpcountryPostalCode(UpcountryPostalCode upcountryPostalCode) {
        this.upcountryPostalCode = upcountryPostalCode;
    }
}
