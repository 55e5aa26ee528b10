/*
 * Holds one step of a weight-based price table: a weight, a general lwh value, and a price with
 * its own lwh value for each of the in-province, same-province and out-of-province cases.
 * ParcelPriceRule keeps these in a list and reads its first and last entries.
 */
package com.velmebex.rate.bean;

public class ParcelPriceRuleBean {

    //Member variables
    private int weight;
    private Integer lwh;
    private int inProvincePrice;                //同省价格
    private Integer inProvinceLwh;
    /**
     * Only the same-province price is Integer; the in- and out-of-province prices are int. Code
     * reading this one must check for null before unboxing.
     */
    private Integer sameProvincePrice;
    private Integer sameProvinceLwh;
    private int outProvincePrice;
    private Integer outProvinceLwh;

    //Getters
    public Integer getInProvinceLwh() {
        return inProvinceLwh;
    }

    public int getInProvincePrice() {
        return inProvincePrice;
    }

    public Integer getLwh() {
        return lwh;
    }

    public Integer getOutProvinceLwh() {
        return outProvinceLwh;
    }

    public int getOutProvincePrice() {
        return outProvincePrice;
    }

    public Integer getSameProvinceLwh() {
        return sameProvinceLwh;
    }

    public Integer getSameProvincePrice() {
        return sameProvincePrice;
    }

    public int getWeight() {
        return weight;
    }

    //Setters
    public void setInProvinceLwh(Integer inProvinceLwh) {
        this.inProvinceLwh = inProvinceLwh;
    }

    public void setInProvincePrice(int inProvincePrice) {
        this.inProvincePrice = inProvincePrice;
    }

    public void setLwh(Integer lwh) {
        this.lwh = lwh;
    }

    public void setOutProvinceLwh(Integer outProvinceLwh) {
        this.outProvinceLwh = outProvinceLwh;
    }

    public void setOutProvincePrice(int outProvincePrice) {
        this.outProvincePrice = outProvincePrice;
    }

    public void setSameProvinceLwh(Integer sameProvinceLwh) {
        this.sameProvinceLwh = sameProvinceLwh;
    }

    public void setSameProvincePrice(Integer sameProvincePrice) {
        this.sameProvincePrice = sameProvincePrice;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }
}
