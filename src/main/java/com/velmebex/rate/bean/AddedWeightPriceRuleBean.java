/*
 * Carries an added-weight price rule: a first-weight price and a renewal price for each of the
 * in-province, same-province and out-of-province cases, plus weightRenew and lwhRenew. It only
 * stores values and computes no price itself.
 */
package com.velmebex.rate.bean;

public class AddedWeightPriceRuleBean {

    //Member variables
    private Integer weightRenew;
    private Integer lwhRenew;                //长宽高的计费规则
    private int inProvincePrice;             //同省的首重价格
    private int inProvincePriceRenewStart;   //续重单价
    /**
     * Unlike the in- and out-of-province prices, the same-province pair is Integer and may be
     * null. A caller that unboxes it must check for null first, or it gets a NullPointerException.
     */
    private Integer sameProvincePrice;
    private Integer sameProvincePriceRenewStart;
    /**
     * Primitive int, so a rule that never sets it carries a price of 0 rather than null.
     */
    private int outProvincePrice;
    private int outProvincePriceRenewStart;

    //Getters
    public int getInProvincePrice() {
        return inProvincePrice;
    }

    public int getInProvincePriceRenewStart() {
        return inProvincePriceRenewStart;
    }

    public Integer getLwhRenew() {
        return lwhRenew;
    }

    public int getOutProvincePrice() {
        return outProvincePrice;
    }

    public int getOutProvincePriceRenewStart() {
        return outProvincePriceRenewStart;
    }

    public Integer getSameProvincePrice() {
        return sameProvincePrice;
    }

    public Integer getSameProvincePriceRenewStart() {
        return sameProvincePriceRenewStart;
    }

    public Integer getWeightRenew() {
        return weightRenew;
    }

    //Setters
    public void setInProvincePrice(int inProvincePrice) {
        this.inProvincePrice = inProvincePrice;
    }

    public void setInProvincePriceRenewStart(int inProvincePriceRenewStart) {
        this.inProvincePriceRenewStart = inProvincePriceRenewStart;
    }

    public void setLwhRenew(Integer lwhRenew) {
        this.lwhRenew = lwhRenew;
    }

    public void setOutProvincePrice(int outProvincePrice) {
        this.outProvincePrice = outProvincePrice;
    }

    public void setOutProvincePriceRenewStart(int outProvincePriceRenewStart) {
        this.outProvincePriceRenewStart = outProvincePriceRenewStart;
    }

    public void setSameProvincePrice(Integer sameProvincePrice) {
        this.sameProvincePrice = sameProvincePrice;
    }

    public void setSameProvincePriceRenewStart(Integer sameProvincePriceRenewStart) {
        this.sameProvincePriceRenewStart = sameProvincePriceRenewStart;
    }

    public void setWeightRenew(Integer weightRenew) {
        this.weightRenew = weightRenew;
    }
}
