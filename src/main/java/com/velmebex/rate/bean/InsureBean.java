/*
 * Holds one insurance tier: an amount tied to a minValue to maxValue range.
 */
package com.velmebex.rate.bean;

public class InsureBean {
    private Integer amount;
    private Integer minValue;
    private Integer maxValue;

    /**
     * The sole constructor takes amount, then min, then max, and stores them unchecked, so nulls
     * pass through.
     */
    public InsureBean(Integer amount, Integer minValue, Integer maxValue) {
        this.amount = amount;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public Integer getAmount() {
        return amount;
    }

    public Integer getMaxValue() {
        return maxValue;
    }

    public Integer getMinValue() {
        return minValue;
    }

    public void setAmount(Integer amount) {
        this.amount = amount;
    }

    public void setMaxValue(Integer maxValue) {
        this.maxValue = maxValue;
    }

    public void setMinValue(Integer minValue) {
        this.minValue = minValue;
    }
}
