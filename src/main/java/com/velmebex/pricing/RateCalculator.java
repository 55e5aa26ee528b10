/*
 * Exposes each pricing step as a method that builds a new single-use calculator from its arguments
 * and returns that calculator's result. The steps are COD fee, insurance, size-based weight,
 * material amount, speed compensation and the full parcel rate. The class keeps no fields, so
 * calls share no state. The JSON overloads first turn rule strings into objects through
 * RateHelper, and the parcel-rate overload also writes those objects and defaults into the
 * caller's input before pricing it.
 */
package com.velmebex.pricing;

import com.velmebex.rate.bean.ParcelPriceRule;

/**
 * 泰国业务包裹计算
 */
public class RateCalculator {

    public int calcCodPoundageAmount(Integer codAmount, Integer codSettlementCategory, Integer codUniformAmount, Integer codPoundageRate, Integer codPoundageMinimum) {
        return new CodFeeCalculator(codAmount, codSettlementCategory, codUniformAmount, codPoundageRate, codPoundageMinimum).calc();
    }

    public InsureResult calcInsureAmount(int price, Integer category, Integer material, Integer minimum) {
        return new InsureCalculator(price, category, material, minimum).calcInsureResult();
    }

    public int calcLwhWeight(int length, int width, int height, ParcelPriceRule priceRule, Boolean materialWeightEnabled) {
        return new ParcelPriceCalculator(length, width, height, priceRule, materialWeightEnabled).calcTotalWeight();
    }

    public int calcMaterialAmount(int materialCategory) {
        return new MaterialAmountCalculator(materialCategory).calc();
    }

    public ParcelRateResult calcParcelRate(ParcelRateInput input) {
        return new ParcelRateCalculator(input).calculatePrice();
    }

    public int calcSpeedCompensationAmout(Integer parcelAmount, Integer compensationRate) {
        return new CompensationCalculator(parcelAmount, compensationRate).calc();
    }

    public int calcLwhWeight(int length, int width, int height, String priceRuleJson, Boolean materialWeightEnabled) {
        ParcelPriceRule priceRule = RateHelper.readPriceRule(priceRuleJson);
        return new ParcelPriceCalculator(length, width, height, priceRule, materialWeightEnabled).calcTotalWeight();
    }

    public ParcelRateResult calcParcelRate(ParcelRateInput input, String priceRuleJson, String speedPriceRuleJson, String upcountryPostalCodeJson, String discountLimitJson) {

        // Null insurance category or minimum becomes 0; this changes the caller's object, which
        // keeps the 0 after the call.
        if (input.getInsureCategory() == null) input.setInsureCategory(0);
        if (input.getInsureMinimum() == null) input.setInsureMinimum(0);
        // Overwrites any rule language the caller set.
        input.setSpecialRuleLang("rhino");

        input.setPriceRule(RateHelper.readPriceRule(priceRuleJson));
        input.setSpeedPriceRule(RateHelper.readPriceRule(speedPriceRuleJson));
        input.setUpcountryPostalCodes(RateHelper.readUpcountryPostalCodes(upcountryPostalCodeJson));
        input.setDiscountLimit(RateHelper.readDiscountLimit(discountLimitJson));
        // Parses the rule string held by the input itself, so setRestrictedRuleString must run
        // before this method.
        input.setRestrictedRuleBean(RateHelper.readRestrictedRuleBean(input.getRestrictedRuleString()));
        return new ParcelRateCalculator(input).calculatePrice();
    }
}
