/*
 * Describes one upcountry postal code together with lists of city codes to include and exclude.
 * isCharge reports whether both lists are empty.
 */
package com.velmebex.rate.bean;

import java.util.List;

public class UpcountryPostalCode {

    //Member variables
    private List<String> excludeCityCode;
    private List<String> includeCityCode;
    private String code;

    public UpcountryPostalCode(String code, List<String> includeCityCode, List<String> excludeCityCode) {
        this.code = code;
        this.includeCityCode = includeCityCode;
        this.excludeCityCode = excludeCityCode;
    }

    //Getters
    public String getCode() {
        return code;
    }

    public List<String> getExcludeCityCode() {
        return excludeCityCode;
    }

    public List<String> getIncludeCityCode() {
        return includeCityCode;
    }

    public boolean isCharge() {
        // True only when both lists are empty: include [] and exclude [] give true, while any
        // entry in either list gives false. Both lists must be non-null, or isEmpty throws
        // NullPointerException.
        return includeCityCode.isEmpty() && excludeCityCode.isEmpty();
    }

    //Setters
    public void setCode(String code) {
        this.code = code;
    }

    public void setExcludeCityCode(List<String> excludeCityCode) {
        this.excludeCityCode = excludeCityCode;
    }

    public void setIncludeCityCode(List<String> includeCityCode) {
        this.includeCityCode = includeCityCode;
    }
}
