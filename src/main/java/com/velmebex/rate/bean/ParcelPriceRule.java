/*
 * Bundles the price settings for one client grade: an ordered list of weight price rules, an
 * added-weight rule, special area rules, and same-province and upcountry flags. The first and last
 * entries of the rule list are found lazily by their getters and cached in their own fields.
 * setRules resets that cache, so the next read picks from the new list.
 */
package com.velmebex.rate.bean;

import java.util.List;

public class ParcelPriceRule {

    //Member variables
    private Integer clientGrade;
    private List<ParcelPriceRuleBean> rules;            //首重规则,续重规则
    private Boolean sameProvincePriceAllow;             //同省就近是否启用
    private Integer sameProvincePolicy;
    private AddedWeightPriceRuleBean addedWeightRule;                                    //超重规则
    private Boolean excludeUpcountry;
    private ParcelPriceRuleBean firstPriceRule;
    private ParcelPriceRuleBean lastPriceRule;
    private List<ParcelPriceSpecialRuleBean> specialRules;          //特殊区域规则

    //Getters
    public AddedWeightPriceRuleBean getAddedWeightRule() {
        return addedWeightRule;
    }

    public Integer getClientGrade() {
        return clientGrade;
    }

    public Boolean getExcludeUpcountry() {
        return excludeUpcountry;
    }

    public ParcelPriceRuleBean getFirstPriceRule() {
        // Once cached, this rule is returned even if the list is later changed in place; only
        // setRules clears it.
        if (firstPriceRule != null) {
            return firstPriceRule;
        }
        // A null or empty list caches nothing and returns null, so the lookup repeats on every
        // call until the list has entries. For example, rules [A, B, C] gives A.
        if (rules != null && !rules.isEmpty()) {
            firstPriceRule = rules.get(0);
        }
        return firstPriceRule;
    }

    public ParcelPriceRuleBean getLastPriceRule() {
        if (lastPriceRule != null) {
            return lastPriceRule;
        }
        if (rules != null && !rules.isEmpty()) {
            // size() - 1 picks the final entry: [A, B, C] gives C. With a one-entry list, the
            // first and last rules are the same object.
            lastPriceRule = rules.get(rules.size() - 1);
        }
        return lastPriceRule;
    }

    public List<ParcelPriceRuleBean> getRules() {
        return rules;
    }

    public Integer getSameProvincePolicy() {
        return sameProvincePolicy;
    }

    public Boolean getSameProvincePriceAllow() {
        return sameProvincePriceAllow;
    }

    public List<ParcelPriceSpecialRuleBean> getSpecialRules() {
        return specialRules;
    }

    //Setters
    public void setAddedWeightRule(AddedWeightPriceRuleBean addedWeightRule) {
        this.addedWeightRule = addedWeightRule;
    }

    public void setClientGrade(Integer clientGrade) {
        this.clientGrade = clientGrade;
    }

    public void setExcludeUpcountry(Boolean excludeUpcountry) {
        this.excludeUpcountry = excludeUpcountry;
    }

    /**
     * Clears the cached first and last rules, so they are taken from the new list on next use.
     */
    public void setRules(List<ParcelPriceRuleBean> rules) {
        this.rules = rules;
        this.firstPriceRule = null;
        this.lastPriceRule = null;
    }

    public void setSameProvincePolicy(Integer sameProvincePolicy) {
        this.sameProvincePolicy = sameProvincePolicy;
    }

    public void setSameProvincePriceAllow(Boolean sameProvincePriceAllow) {
        this.sameProvincePriceAllow = sameProvincePriceAllow;
    }

    public void setSpecialRules(List<ParcelPriceSpecialRuleBean> specialRules) {
        this.specialRules = specialRules;
    }
}
