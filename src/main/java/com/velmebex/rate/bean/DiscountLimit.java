/*
 * Groups four Integer limits, split by in-province versus out-of-province and by a less-weight
 * versus a more-weight case. It is a plain value holder, filled either by setters after the empty
 * constructor or all at once by the four-argument constructor.
 */
package com.velmebex.rate.bean;

public class DiscountLimit {

    private Integer inProvinceLessWeight;

    private Integer inProvinceMoreWeight;

    private Integer outProvinceLessWeight;

    private Integer outProvinceMoreWeight;

    /**
     * Leaves all four limits null. It must be declared explicitly because the four-argument
     * constructor removes the implicit default one.
     */
    public DiscountLimit() {

    }

    public Integer getInProvinceLessWeight() {
        return inProvinceLessWeight;
    }

    public Integer getInProvinceMoreWeight() {
        return inProvinceMoreWeight;
    }

    public Integer getOutProvinceLessWeight() {
        return outProvinceLessWeight;
    }

    public Integer getOutProvinceMoreWeight() {
        return outProvinceMoreWeight;
    }

    public void setInProvinceLessWeight(Integer inProvinceLessWeight) {
        this.inProvinceLessWeight = inProvinceLessWeight;
    }

    public void setInProvinceMoreWeight(Integer inProvinceMoreWeight) {
        this.inProvinceMoreWeight = inProvinceMoreWeight;
    }

    public void setOutProvinceLessWeight(Integer outProvinceLessWeight) {
        this.outProvinceLessWeight = outProvinceLessWeight;
    }

    public void setOutProvinceMoreWeight(Integer outProvinceMoreWeight) {
        this.outProvinceMoreWeight = outProvinceMoreWeight;
    }

    @Override
    public String toString() {
        // An unset limit prints as null, since string concatenation turns a null Integer into that
        // text.
        return "DiscountLimit{" +
                "inProvinceLessWeight=" + inProvinceLessWeight +
                ", inProvinceMoreWeight=" + inProvinceMoreWeight +
                ", outProvinceLessWeight=" + outProvinceLessWeight +
                ", outProvinceMoreWeight=" + outProvinceMoreWeight +
                '}';
    }

    /**
     * Takes arguments in field order: in-province less, in-province more, out-of-province less,
     * out-of-province more. Values are stored as given with no range or null check.
     */
    public DiscountLimit(Integer inProvinceLessWeight, Integer inProvinceMoreWeight, Integer outProvinceLessWeight, Integer outProvinceMoreWeight) {
        this.inProvinceLessWeight = inProvinceLessWeight;
        this.inProvinceMoreWeight = inProvinceMoreWeight;
        this.outProvinceLessWeight = outProvinceLessWeight;
        this.outProvinceMoreWeight = outProvinceMoreWeight;
    }
}
