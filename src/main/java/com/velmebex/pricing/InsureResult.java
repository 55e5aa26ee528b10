/*
 * Mutable holder for one insurance calculation. InsureCalculator.calcInsureResult fills it with
 * the declared value, the applied rate and the computed amount.
 */
package com.velmebex.pricing;

/**
 * 保险费计算结果对象
 */
public class InsureResult {
    /**
     * 申明价值
     */
    private Integer insureDeclareValue;

    /**
     * 保价费率
     */
    private Integer insureRate;

    /**
     * 保险费规则
     */
    private Integer insureCategory;

    /**
     * 保价金额
     */
    private Integer insureAmount;

    public Integer getInsureAmount() {
        return insureAmount;
    }

    public Integer getInsureCategory() {
        return insureCategory;
    }

    public Integer getInsureDeclareValue() {
        return insureDeclareValue;
    }

    /**
     * Under ONE_RATE this holds the fixed rate chosen by the calculator, which can differ from the
     * rate the calculator was given.
     */
    public Integer getInsureRate() {
        return insureRate;
    }

    public void setInsureAmount(Integer insureAmount) {
        this.insureAmount = insureAmount;
    }

    public void setInsureCategory(Integer insureCategory) {
        this.insureCategory = insureCategory;
    }

    public void setInsureDeclareValue(Integer insureDeclareValue) {
        this.insureDeclareValue = insureDeclareValue;
    }

    public void setInsureRate(Integer insureRate) {
        this.insureRate = insureRate;
    }
}
