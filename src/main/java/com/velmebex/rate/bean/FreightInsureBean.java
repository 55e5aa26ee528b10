/*
 * Holds one freight insurance tier: an amount and a coverage amount tied to a weight range and an
 * lwh range. All six values come through the only constructor and can later be replaced by
 * setters, with no range checks.
 */
package com.velmebex.rate.bean;

public class FreightInsureBean {
    private Integer minWeight;
    private Integer maxWeight;
    private Integer minLwh;
    private Integer maxLwh;
    private Integer amount;
    private Integer coverageAmount;

    /**
     * Argument order differs from field order: amount first, then minWeight, maxWeight, minLwh,
     * maxLwh, coverageAmount. Positional callers must follow this order, and no no-argument
     * constructor exists.
     */
    public FreightInsureBean(Integer amount, Integer minWeight, Integer maxWeight, Integer minLwh, Integer maxLwh, Integer coverageAmount) {
        this.amount = amount;
        this.minWeight = minWeight;
        this.maxWeight = maxWeight;
        this.minLwh = minLwh;
        this.maxLwh = maxLwh;
        this.coverageAmount = coverageAmount;
    }

    public Integer getAmount() {
        return amount;
    }

    public Integer getCoverageAmount() {
        return coverageAmount;
    }

    public Integer getMaxLwh() {
        return maxLwh;
    }

    public Integer getMaxWeight() {
        return maxWeight;
    }

    public Integer getMinLwh() {
        return minLwh;
    }

    public Integer getMinWeight() {
        return minWeight;
    }

    public void setAmount(Integer amount) {
        this.amount = amount;
    }

    public void setCoverageAmount(Integer coverageAmount) {
        this.coverageAmount = coverageAmount;
    }

    public void setMaxLwh(Integer maxLwh) {
        this.maxLwh = maxLwh;
    }

    public void setMaxWeight(Integer maxWeight) {
        this.maxWeight = maxWeight;
    }

    public void setMinLwh(Integer minLwh) {
        this.minLwh = minLwh;
    }

    public void setMinWeight(Integer minWeight) {
        this.minWeight = minWeight;
    }
}
