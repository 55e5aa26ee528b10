/*
 * Stores one special-area price rule: a condition string, a first weight, and in-province and
 * out-of-province prices. Until set, the int fields read 0 and the condition is null.
 */
package com.velmebex.rate.bean;

//特殊区域
public class ParcelPriceSpecialRuleBean {

    //Member variables
    private String condition;              //当前特殊区域条件
    private int weight;                    //首重
    /**
     * Unlike ParcelPriceRuleBean, there is no same-province price or lwh value here.
     */
    private int inProvincePrice;
    private int outProvincePrice;

    //Getters
    public String getCondition() {
        return condition;
    }

    public int getInProvincePrice() {
        return inProvincePrice;
    }

    public int getOutProvincePrice() {
        return outProvincePrice;
    }

    public int getWeight() {
        return weight;
    }

    //Setters
    public void setCondition(String condition) {
        this.condition = condition;
    }

    public void setInProvincePrice(int inProvincePrice) {
        this.inProvincePrice = inProvincePrice;
    }

    public void setOutProvincePrice(int outProvincePrice) {
        this.outProvincePrice = outProvincePrice;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }
}
