/*
 * Carries the outcome of one parcel price calculation back from
 * ParcelRateCalculator.calculatePrice. It holds weight limits and computed weights, location
 * flags, insurance, material, label, discount, upcountry, COD and total amounts, and the matched
 * price policy and strategy. Fields mix primitives and boxed types. As a result, the int and
 * boolean fields read 0 or false when never set, while the Integer, Boolean and String fields read
 * null.
 */
package com.velmebex.pricing;

/**
 * Only the implicit default constructor exists, so a fresh instance starts with every int at 0,
 * every boolean false and every reference null.
 */
public class ParcelRateResult {

    /**
     * 状态码
     */
    private Integer code;

    /**
     * 最小重量限制
     */
    private Integer minWeight;

    /**
     * 最大重量限制
     */
    private Integer maxWeight;

    /**
     * 按长宽高计算的重量
     */
    private Integer lwhWeight;

    /**
     * 是否属于同省
     */
    private boolean sameProvince;

    /**
     * 是否属于偏远地区
     */
    private boolean upcountry;

    /**
     * 保险声明价值
     */
    private int insureDeclareValue;

    /**
     * 保险金额
     */
    private int insureAmount;

    /**
     * 保险费率
     */
    private int insureRate;

    /**
     * 保险分类
     */
    private int insureCategory;

    /**
     * 保险最低消费
     */
    private int insureMinimum;


    /**
     * 资材金额
     */
    private int materialAmount;

    /**
     * 面单金额
     */
    private int labelAmount;

    /**
     * 营销优惠前金额
     */
    private int preDiscountParcelAmount;

    /**
     * 单包总金额
     */
    private int parcelAmount;

    /**
     * 偏远金额
     */
    private int upcountryAmount;

    /**
     * 系统内已计算的包裹金额
     */
    private Integer parcelUniformAmount;

    /**
     * 总金额
     */
    private int totalAmount;

    /**
     * 应收货款
     */
    private int codAmount;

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
     * 代收货款手续费
     */
    private int codPoundageAmount;


    /**
     * 服务项目匹配的重量
     */
    private Integer weight;

    /**
     * 命中的计价方式
     */
    private int pricePolicy;

    /**
     * 费用计算规则
     */
    private String priceStrategy;

    /**
     * 营销优惠
     */
    private int discountRate;

    /**
     * 运费险
     */
    private int freightInsureAmount;

    /**
     * Boxed, so null until set; the input carries both clientGrade and speedClientGrade, and this
     * single field holds whichever the calculator writes.
     */
    private Integer clientGrade;

    /**
     * 限运启用状态
     */
    private Boolean restrictedEnabled;

    public Integer getClientGrade() {
        return clientGrade;
    }

    public void setClientGrade(Integer clientGrade) {
        this.clientGrade = clientGrade;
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

    public Integer getLwhWeight() {
        return lwhWeight;
    }

    public void setLwhWeight(Integer lwhWeight) {
        this.lwhWeight = lwhWeight;
    }

    /**
     * getSameProvince and isSameProvince return the same field, so code using either accessor name
     * reads the same value.
     */
    public boolean getSameProvince() {
        return sameProvince;
    }

    public boolean isSameProvince() {
        return sameProvince;
    }

    public void setSameProvince(boolean sameProvince) {
        this.sameProvince = sameProvince;
    }

    /**
     * Both getUpcountry and isUpcountry read this one field.
     */
    public boolean getUpcountry() {
        return upcountry;
    }

    public boolean isUpcountry() {
        return upcountry;
    }

    public void setUpcountry(boolean upcountry) {
        this.upcountry = upcountry;
    }

    public int getInsureDeclareValue() {
        return insureDeclareValue;
    }

    /**
     * This setter takes int while ParcelRateInput holds an Integer, so copying a null from the
     * input throws NullPointerException on unboxing; the same holds for every int setter here.
     */
    public void setInsureDeclareValue(int insureDeclareValue) {
        this.insureDeclareValue = insureDeclareValue;
    }

    /**
     * A result never given an insurance amount reports 0, which cannot be told apart from a
     * computed 0.
     */
    public int getInsureAmount() {
        return insureAmount;
    }

    public void setInsureAmount(int insureAmount) {
        this.insureAmount = insureAmount;
    }

    public int getInsureRate() {
        return insureRate;
    }

    public void setInsureRate(int insureRate) {
        this.insureRate = insureRate;
    }

    public int getInsureCategory() {
        return insureCategory;
    }

    public void setInsureCategory(int insureCategory) {
        this.insureCategory = insureCategory;
    }

    public int getInsureMinimum() {
        return insureMinimum;
    }

    public void setInsureMinimum(int insureMinimum) {
        this.insureMinimum = insureMinimum;
    }

    public int getMaterialAmount() {
        return materialAmount;
    }

    public void setMaterialAmount(int materialAmount) {
        this.materialAmount = materialAmount;
    }

    public int getLabelAmount() {
        return labelAmount;
    }

    public void setLabelAmount(int labelAmount) {
        this.labelAmount = labelAmount;
    }

    public int getPreDiscountParcelAmount() {
        return preDiscountParcelAmount;
    }

    public void setPreDiscountParcelAmount(int preDiscountParcelAmount) {
        this.preDiscountParcelAmount = preDiscountParcelAmount;
    }

    public int getParcelAmount() {
        return parcelAmount;
    }

    public void setParcelAmount(int parcelAmount) {
        this.parcelAmount = parcelAmount;
    }

    public int getUpcountryAmount() {
        return upcountryAmount;
    }

    public void setUpcountryAmount(int upcountryAmount) {
        this.upcountryAmount = upcountryAmount;
    }

    public Integer getParcelUniformAmount() {
        return parcelUniformAmount;
    }

    public void setParcelUniformAmount(Integer parcelUniformAmount) {
        this.parcelUniformAmount = parcelUniformAmount;
    }

    /**
     * Nothing in this class derives the total from the part amounts, so it holds only what the
     * calculator sets.
     */
    public int getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(int totalAmount) {
        this.totalAmount = totalAmount;
    }

    public int getCodAmount() {
        return codAmount;
    }

    public void setCodAmount(int codAmount) {
        this.codAmount = codAmount;
    }

    public Integer getCodSettlementCategory() {
        return codSettlementCategory;
    }

    public void setCodSettlementCategory(Integer codSettlementCategory) {
        this.codSettlementCategory = codSettlementCategory;
    }

    public Integer getCodUniformAmount() {
        return codUniformAmount;
    }

    public void setCodUniformAmount(Integer codUniformAmount) {
        this.codUniformAmount = codUniformAmount;
    }

    public Integer getCodPoundageRate() {
        return codPoundageRate;
    }

    public void setCodPoundageRate(Integer codPoundageRate) {
        this.codPoundageRate = codPoundageRate;
    }

    public Integer getCodPoundageMinimum() {
        return codPoundageMinimum;
    }

    public void setCodPoundageMinimum(Integer codPoundageMinimum) {
        this.codPoundageMinimum = codPoundageMinimum;
    }

    public int getCodPoundageAmount() {
        return codPoundageAmount;
    }

    /**
     * Holds the COD fee as an int, the same type RateCalculator.calcCodPoundageAmount returns from
     * the five COD inputs.
     */
    public void setCodPoundageAmount(int codPoundageAmount) {
        this.codPoundageAmount = codPoundageAmount;
    }

    public Integer getWeight() {
        return weight;
    }

    public void setWeight(Integer weight) {
        this.weight = weight;
    }

    /**
     * Stays 0 until the calculator sets it, since the field is a primitive int.
     */
    public int getPricePolicy() {
        return pricePolicy;
    }

    public void setPricePolicy(int pricePolicy) {
        this.pricePolicy = pricePolicy;
    }

    public String getPriceStrategy() {
        return priceStrategy;
    }

    public void setPriceStrategy(String priceStrategy) {
        this.priceStrategy = priceStrategy;
    }

    public int getDiscountRate() {
        return discountRate;
    }

    public void setDiscountRate(int discountRate) {
        this.discountRate = discountRate;
    }

    public int getFreightInsureAmount() {
        return freightInsureAmount;
    }

    public void setFreightInsureAmount(int freightInsureAmount) {
        this.freightInsureAmount = freightInsureAmount;
    }

    /**
     * Null when never set, so unboxing it in a condition throws NullPointerException.
     */
    public Boolean getRestrictedEnabled() {
        return restrictedEnabled;
    }

    public void setRestrictedEnabled(Boolean restrictedEnabled) {
        this.restrictedEnabled = restrictedEnabled;
    }

    /**
     * Null until set, so a caller comparing the status code must handle null before unboxing.
     */
    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }
}
