package com.velmebex.rate.bean;

/**
 * One area entry of the restricted-delivery rule (RestrictedRuleBean.restrictedList): where it
 * applies (city, district, postal code) and the weight bounds in grams. Read by
 * RateHelper.readRestrictedRule and matched by RateHelper.getRestrictedWithOutWeight.
 */
public class Restricted {
    private String cityCode;
    private String districtCode;
    private String postalCode;
    private String matched;
    private Integer minWeight;
    private Integer maxWeight;

    public String getCityCode() {
        return cityCode;
    }

    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }

    public String getDistrictCode() {
        return districtCode;
    }

    public void setDistrictCode(String districtCode) {
        this.districtCode = districtCode;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getMatched() {
        return matched;
    }

    public void setMatched(String matched) {
        this.matched = matched;
    }

    public Integer getMinWeight() {
        return minWeight;
    }

    public void setMinWeight(Integer minWeight) {
        this.minWeight = minWeight;
    }

    public Integer getMaxWeight() {
        return maxWeight;
    }

    public void setMaxWeight(Integer maxWeight) {
        this.maxWeight = maxWeight;
    }
}
