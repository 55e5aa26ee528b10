/*
 * Holds every argument of one parcel price calculation as a mutable bean: sender and destination
 * location codes, size and weight, insurance, COD, discount and restriction settings, and the
 * parsed rule objects. Callers fill it through setters, and RateCalculator.calcParcelRate hands it
 * to ParcelRateCalculator, which reads it through the getters. The calcParcelRate overload that
 * takes JSON strings writes into this same object first. It defaults two insurance fields, fixes
 * the rule language and replaces the five rule fields (priceRule, speedPriceRule,
 * upcountryPostalCodes, discountLimit, restrictedRuleBean) with parsed values. All fields are
 * boxed, so any field never set stays null.
 */
package com.velmebex.pricing;

import com.velmebex.rate.bean.DiscountLimit;
import com.velmebex.rate.bean.ParcelPriceRule;
import com.velmebex.rate.bean.RestrictedRuleBean;
import com.velmebex.rate.bean.UpcountryPostalCode;

import java.util.List;

/**
 * No constructor is declared, so the implicit no-argument one leaves every field null until a
 * setter runs, and nothing here checks that required values are present.
 */
public class ParcelRateInput {
    /**
     * 寄件人国家
     */
    private String srcCountryCode;
    /**
     * 寄件人省份
     */
    private String srcProvinceCode;
    /**
     * 寄件人城市
     */
    private String srcCityCode;
    /**
     * 寄件人区域
     */
    private String srcDistrictCode;
    /**
     * 寄件人邮编
     */
    private String srcPostalCode;
    /**
     * 目的地国家
     */
    private String dstCountryCode;
    /**
     * 目的地省份
     */
    private String dstProvinceCode;
    /**
     * 目的地城市
     */
    private String dstCityCode;
    /**
     * 目的地区域
     */
    private String dstDistrictCode;
    /**
     * 目的地邮编
     */
    private String dstPostalCode;
    /**
     * 三南目的地
     */
    private Boolean dstThreeSouthProv;
    /**
     * 仓库所在省份
     */
    private String storeProvinceCode;
    /**
     * 快递类型
     */
    private Integer expressCategory;
    /**
     * 原材料要求
     */
    private Integer materialCategory;
    /**
     * 物品类型
     */
    private Integer articleCategory;
    /**
     * 包裹重量
     */
    private Integer weight;
    /**
     * 长
     */
    private Integer length;
    /**
     * 宽
     */
    private Integer width;
    /**
     * 高
     */
    private Integer height;
    /**
     * 是否购买保险
     */
    private Boolean insured;
    /**
     * 保险声明价值
     */
    private Integer insureDeclareValue;
    /**
     * 保险费率
     */
    private Integer insureRate;
    /**
     * 保险分类
     */
    private Integer insureCategory;
    /**
     * 保险最低消费
     */
    private Integer insureMinimum;
    /**
     * 特殊计价规则的脚本语言
     */
    private String specialRuleLang;
    /**
     * Parsed pricing rule: the JSON overload of RateCalculator.calcParcelRate overwrites it from
     * priceRuleJson, while the single-argument overload uses whatever the caller set, or null.
     */
    private ParcelPriceRule priceRule;
    /**
     * 偏远区域类型
     */
    private Integer upcountryCategory;
    /**
     * The JSON overload fills this from upcountryPostalCodeJson; the setter stores the list
     * reference as given, so later changes to that list show through here.
     */
    private List<UpcountryPostalCode> upcountryPostalCodes;
    /**
     * 折扣范围
     */
    private DiscountLimit discountLimit;
    /**
     * 是否支持运费险
     */
    private Boolean freightInsureEnabled;

    // -- speed parcel
    private Integer speedClientGrade;
    /**
     * Separate rule object for the speed parcel path, filled from speedPriceRuleJson by the JSON
     * overload, alongside priceRule rather than instead of it.
     */
    private ParcelPriceRule speedPriceRule;
    /**
     * Kept apart from discountRate, so setting one does not change the other.
     */
    private Integer speedDiscountRate;

    private Integer customerTypeCategory;
    /**
     * Free-form strategy text; ParcelRateResult has a field of the same name for the value
     * reported back.
     */
    private String priceStrategy;
    /**
     * Integer code like the other category fields; its allowed values are not checked here.
     */
    private Integer parcelCategory;

    // -- 是否同省
    private Boolean sameProvince;

    /**
     * 限运规则启用状态
     */
    private Boolean noRestricted;

    /**
     * 同省价格策略
     */
    private Integer sameProvincePolicy;

    /**
     * 运编配置状态
     */
    private Boolean restricted;
    /**
     * 客户等级
     */
    private Integer clientGrade;
    /**
     * Parsed form of restrictedRuleString: the JSON overload builds it with
     * RateHelper.readRestrictedRuleBean from that field, replacing any bean set before.
     */
    private RestrictedRuleBean restrictedRuleBean;
    /**
     * 是否剔除偏远运费
     */
    private Boolean excludeUpcountryEnabled;
    /**
     * Raw rule text that must be set before the JSON overload of calcParcelRate runs, because that
     * overload parses this field and not one of its parameters.
     */
    private String restrictedRuleString;

    /**
     * 包裹金额结算类型
     */
    private Integer parcelAmountSettlementCategory;
    /**
     * 面单金额
     */
    private Integer labelAmount;
    /**
     * 称重类型
     */
    private Integer weighingCategory;
    /**
     * 体积重限制
     */
    private Integer volumeWeightRestrict;
    /**
     * 实重、体积重较大值限制
     */
    private Integer weightOrLwhRestrict;

    /**
     * 系统内已计算的包裹金额
     */
    private Integer parcelUniformAmount;
    /**
     * 折扣前包裹金额
     */
    private Integer preDiscountParcelAmount;
    /**
     * 折扣
     */
    private Integer discountRate;

    /**
     * 是否使用 cod
     */
    private Boolean codEnabled;

    /**
     * cod 金额
     */
    private Integer codAmount;

    /**
     * cod 结算类型
     */
    private Integer codSettlementCategory;
    /**
     * 系统内已计算的 cod 金额
     */
    private Integer codUniformAmount;
    /**
     * 代收货款手续费率
     */
    private Integer codPoundageRate;
    /**
     * 代收货款手续费最低值
     */
    private Integer codPoundageMinimum;

    /**
     * The accessors below only read and write fields: none validates, copies or defaults a value.
     */
    public Integer getArticleCategory() {
        return articleCategory;
    }

    public Integer getClientGrade() {
        return clientGrade;
    }

    public Integer getCodAmount() {
        return codAmount;
    }

    /**
     * Returns a Boolean that is null when never set, and unboxing it in a condition then throws
     * NullPointerException; the same holds for every Boolean getter here.
     */
    public Boolean getCodEnabled() {
        return codEnabled;
    }

    public Integer getCodPoundageMinimum() {
        return codPoundageMinimum;
    }

    public Integer getCodPoundageRate() {
        return codPoundageRate;
    }

    public Integer getCodSettlementCategory() {
        return codSettlementCategory;
    }

    public Integer getCodUniformAmount() {
        return codUniformAmount;
    }

    public Integer getCustomerTypeCategory() {
        return customerTypeCategory;
    }

    public DiscountLimit getDiscountLimit() {
        return discountLimit;
    }

    public Integer getDiscountRate() {
        return discountRate;
    }

    public String getDstCityCode() {
        return dstCityCode;
    }

    public String getDstCountryCode() {
        return dstCountryCode;
    }

    public String getDstDistrictCode() {
        return dstDistrictCode;
    }

    public String getDstPostalCode() {
        return dstPostalCode;
    }

    public String getDstProvinceCode() {
        return dstProvinceCode;
    }

    public Boolean getDstThreeSouthProv() {
        return dstThreeSouthProv;
    }

    public Boolean getExcludeUpcountryEnabled() {
        return excludeUpcountryEnabled;
    }

    public Integer getExpressCategory() {
        return expressCategory;
    }

    public Boolean getFreightInsureEnabled() {
        return freightInsureEnabled;
    }

    public Integer getHeight() {
        return height;
    }

    /**
     * After the JSON overload runs this is never null, since a null is replaced by 0 first;
     * through the single-argument overload it can still be null.
     */
    public Integer getInsureCategory() {
        return insureCategory;
    }

    public Integer getInsureDeclareValue() {
        return insureDeclareValue;
    }

    /**
     * Same rule as the insurance category: null becomes 0 only on the JSON overload path.
     */
    public Integer getInsureMinimum() {
        return insureMinimum;
    }

    public Integer getInsureRate() {
        return insureRate;
    }

    public Boolean getInsured() {
        return insured;
    }

    public Integer getLabelAmount() {
        return labelAmount;
    }

    public Integer getLength() {
        return length;
    }

    public Integer getMaterialCategory() {
        return materialCategory;
    }

    /**
     * noRestricted and restricted are two independent fields; setting one leaves the other as it
     * was.
     */
    public Boolean getNoRestricted() {
        return noRestricted;
    }

    public Integer getParcelAmountSettlementCategory() {
        return parcelAmountSettlementCategory;
    }

    public Integer getParcelCategory() {
        return parcelCategory;
    }

    public Integer getParcelUniformAmount() {
        return parcelUniformAmount;
    }

    public Integer getPreDiscountParcelAmount() {
        return preDiscountParcelAmount;
    }

    public ParcelPriceRule getPriceRule() {
        return priceRule;
    }

    public String getPriceStrategy() {
        return priceStrategy;
    }

    public Boolean getRestricted() {
        return restricted;
    }

    /**
     * On the JSON overload path this returns the bean parsed from restrictedRuleString, not one
     * passed to the setter.
     */
    public RestrictedRuleBean getRestrictedRuleBean() {
        return restrictedRuleBean;
    }

    public String getRestrictedRuleString() {
        return restrictedRuleString;
    }

    public Boolean getSameProvince() {
        return sameProvince;
    }

    public Integer getSameProvincePolicy() {
        return sameProvincePolicy;
    }

    /**
     * The JSON overload sets this to "rhino" on every call, so a value set earlier is lost on that
     * path.
     */
    public String getSpecialRuleLang() {
        return specialRuleLang;
    }

    public Integer getSpeedClientGrade() {
        return speedClientGrade;
    }

    public Integer getSpeedDiscountRate() {
        return speedDiscountRate;
    }

    public ParcelPriceRule getSpeedPriceRule() {
        return speedPriceRule;
    }

    public String getSrcCityCode() {
        return srcCityCode;
    }

    public String getSrcCountryCode() {
        return srcCountryCode;
    }

    public String getSrcDistrictCode() {
        return srcDistrictCode;
    }

    public String getSrcPostalCode() {
        return srcPostalCode;
    }

    public String getSrcProvinceCode() {
        return srcProvinceCode;
    }

    public String getStoreProvinceCode() {
        return storeProvinceCode;
    }

    public Integer getUpcountryCategory() {
        return upcountryCategory;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made through it reach this input.
     */
    public List<UpcountryPostalCode> getUpcountryPostalCodes() {
        return upcountryPostalCodes;
    }

    public Integer getVolumeWeightRestrict() {
        return volumeWeightRestrict;
    }

    public Integer getWeighingCategory() {
        return weighingCategory;
    }

    public Integer getWeight() {
        return weight;
    }

    public Integer getWeightOrLwhRestrict() {
        return weightOrLwhRestrict;
    }

    public Integer getWidth() {
        return width;
    }

    public void setArticleCategory(Integer articleCategory) {
        this.articleCategory = articleCategory;
    }

    public void setClientGrade(Integer clientGrade) {
        this.clientGrade = clientGrade;
    }

    public void setCodAmount(Integer codAmount) {
        this.codAmount = codAmount;
    }

    public void setCodEnabled(Boolean codEnabled) {
        this.codEnabled = codEnabled;
    }

    public void setCodPoundageMinimum(Integer codPoundageMinimum) {
        this.codPoundageMinimum = codPoundageMinimum;
    }

    public void setCodPoundageRate(Integer codPoundageRate) {
        this.codPoundageRate = codPoundageRate;
    }

    public void setCodSettlementCategory(Integer codSettlementCategory) {
        this.codSettlementCategory = codSettlementCategory;
    }

    public void setCodUniformAmount(Integer codUniformAmount) {
        this.codUniformAmount = codUniformAmount;
    }

    public void setCustomerTypeCategory(Integer customerTypeCategory) {
        this.customerTypeCategory = customerTypeCategory;
    }

    /**
     * A limit set here survives only the single-argument calcParcelRate; the JSON overload
     * replaces it with the value parsed from discountLimitJson.
     */
    public void setDiscountLimit(DiscountLimit discountLimit) {
        this.discountLimit = discountLimit;
    }

    public void setDiscountRate(Integer discountRate) {
        this.discountRate = discountRate;
    }

    public void setDstCityCode(String dstCityCode) {
        this.dstCityCode = dstCityCode;
    }

    public void setDstCountryCode(String dstCountryCode) {
        this.dstCountryCode = dstCountryCode;
    }

    public void setDstDistrictCode(String dstDistrictCode) {
        this.dstDistrictCode = dstDistrictCode;
    }

    public void setDstPostalCode(String dstPostalCode) {
        this.dstPostalCode = dstPostalCode;
    }

    public void setDstProvinceCode(String dstProvinceCode) {
        this.dstProvinceCode = dstProvinceCode;
    }

    public void setDstThreeSouthProv(Boolean dstThreeSouthProv) {
        this.dstThreeSouthProv = dstThreeSouthProv;
    }

    public void setExcludeUpcountryEnabled(Boolean excludeUpcountryEnabled) {
        this.excludeUpcountryEnabled = excludeUpcountryEnabled;
    }

    public void setExpressCategory(Integer expressCategory) {
        this.expressCategory = expressCategory;
    }

    public void setFreightInsureEnabled(Boolean freightInsureEnabled) {
        this.freightInsureEnabled = freightInsureEnabled;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    /**
     * A null passed here becomes 0 if the JSON overload is used, and the caller's object keeps
     * that 0 afterwards.
     */
    public void setInsureCategory(Integer insureCategory) {
        this.insureCategory = insureCategory;
    }

    public void setInsureDeclareValue(Integer insureDeclareValue) {
        this.insureDeclareValue = insureDeclareValue;
    }

    public void setInsureMinimum(Integer insureMinimum) {
        this.insureMinimum = insureMinimum;
    }

    public void setInsureRate(Integer insureRate) {
        this.insureRate = insureRate;
    }

    public void setInsured(Boolean insured) {
        this.insured = insured;
    }

    public void setLabelAmount(Integer labelAmount) {
        this.labelAmount = labelAmount;
    }

    public void setLength(Integer length) {
        this.length = length;
    }

    public void setMaterialCategory(Integer materialCategory) {
        this.materialCategory = materialCategory;
    }

    public void setNoRestricted(Boolean noRestricted) {
        this.noRestricted = noRestricted;
    }

    public void setParcelAmountSettlementCategory(Integer parcelAmountSettlementCategory) {
        this.parcelAmountSettlementCategory = parcelAmountSettlementCategory;
    }

    public void setParcelCategory(Integer parcelCategory) {
        this.parcelCategory = parcelCategory;
    }

    public void setParcelUniformAmount(Integer parcelUniformAmount) {
        this.parcelUniformAmount = parcelUniformAmount;
    }

    public void setPreDiscountParcelAmount(Integer preDiscountParcelAmount) {
        this.preDiscountParcelAmount = preDiscountParcelAmount;
    }

    /**
     * Overwritten by the JSON overload from priceRuleJson, so set it directly only when calling
     * the single-argument overload.
     */
    public void setPriceRule(ParcelPriceRule priceRule) {
        this.priceRule = priceRule;
    }

    public void setPriceStrategy(String priceStrategy) {
        this.priceStrategy = priceStrategy;
    }

    public void setRestricted(Boolean restricted) {
        this.restricted = restricted;
    }

    public void setRestrictedRuleBean(RestrictedRuleBean restrictedRuleBean) {
        this.restrictedRuleBean = restrictedRuleBean;
    }

    /**
     * Set this before calling the JSON overload; setting it afterwards does not update
     * restrictedRuleBean.
     */
    public void setRestrictedRuleString(String restrictedRuleString) {
        this.restrictedRuleString = restrictedRuleString;
    }

    public void setSameProvince(Boolean sameProvince) {
        this.sameProvince = sameProvince;
    }

    public void setSameProvincePolicy(Integer sameProvincePolicy) {
        this.sameProvincePolicy = sameProvincePolicy;
    }

    public void setSpecialRuleLang(String specialRuleLang) {
        this.specialRuleLang = specialRuleLang;
    }

    public void setSpeedClientGrade(Integer speedClientGrade) {
        this.speedClientGrade = speedClientGrade;
    }

    public void setSpeedDiscountRate(Integer speedDiscountRate) {
        this.speedDiscountRate = speedDiscountRate;
    }

    /**
     * Like setPriceRule, the JSON overload replaces this value, using speedPriceRuleJson.
     */
    public void setSpeedPriceRule(ParcelPriceRule speedPriceRule) {
        this.speedPriceRule = speedPriceRule;
    }

    public void setSrcCityCode(String srcCityCode) {
        this.srcCityCode = srcCityCode;
    }

    public void setSrcCountryCode(String srcCountryCode) {
        this.srcCountryCode = srcCountryCode;
    }

    public void setSrcDistrictCode(String srcDistrictCode) {
        this.srcDistrictCode = srcDistrictCode;
    }

    public void setSrcPostalCode(String srcPostalCode) {
        this.srcPostalCode = srcPostalCode;
    }

    public void setSrcProvinceCode(String srcProvinceCode) {
        this.srcProvinceCode = srcProvinceCode;
    }

    public void setStoreProvinceCode(String storeProvinceCode) {
        this.storeProvinceCode = storeProvinceCode;
    }

    public void setUpcountryCategory(Integer upcountryCategory) {
        this.upcountryCategory = upcountryCategory;
    }

    /**
     * Stores the reference without copying; the JSON overload replaces it with a freshly parsed
     * list.
     */
    public void setUpcountryPostalCodes(List<UpcountryPostalCode> upcountryPostalCodes) {
        this.upcountryPostalCodes = upcountryPostalCodes;
    }

    public void setVolumeWeightRestrict(Integer volumeWeightRestrict) {
        this.volumeWeightRestrict = volumeWeightRestrict;
    }

    public void setWeighingCategory(Integer weighingCategory) {
        this.weighingCategory = weighingCategory;
    }

    public void setWeight(Integer weight) {
        this.weight = weight;
    }

    public void setWeightOrLwhRestrict(Integer weightOrLwhRestrict) {
        this.weightOrLwhRestrict = weightOrLwhRestrict;
    }

    /**
     * Passing a null from getWidth, getLength or getHeight to RateCalculator.calcLwhWeight, whose
     * sizes are int, throws NullPointerException on unboxing.
     */
    public void setWidth(Integer width) {
        this.width = width;
    }
}
