/*
 * Prices parcel insurance from a declared value. calcInsureResult picks a tier from a static
 * eight-row table, then adjusts that tier's amount by category: ZERO_RATE, ONE_RATE or TWO_RATE.
 * The constructor checks value, rate, category and minimum, throws RateCaculatorException with
 * numeric codes, and maps a null category to ZERO_RATE. calcInsureAmount returns only the amount
 * from that full result.
 */
package com.velmebex.pricing;

import com.velmebex.rate.bean.InsureBean;
import com.velmebex.rate.exception.RateCaculatorException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * 保险价格计算规则
 */
class InsureCalculator {

    /**
     * 保单申明价值
     */
    private Integer insureDeclareValue;

    /**
     * 保险费率：如0代表0%手续费（在保价规则由区域决定的情况下）
     *
     */
    private Integer insureRate;

    /**
     * 保价规则
     */
    private Integer insureCategory;

    /**
     * 保价手续费最低值
     */
    private Integer insureMinimum;

    /**
     * 保险费规则
     */
    private static List<InsureBean> INSURE_BEANS = new ArrayList<InsureBean>();
    private static InsureBean MAX_INSURE_BEAN;

    static {
        // Tiers rise in declared value, and the lookup stops at the first tier whose maximum
        // covers the value.
        INSURE_BEANS.add(new InsureBean(500, 0, 200000));
        INSURE_BEANS.add(new InsureBean(600, 200000, 300000));
        INSURE_BEANS.add(new InsureBean(700, 300000, 400000));
        INSURE_BEANS.add(new InsureBean(800, 400000, 500000));
        INSURE_BEANS.add(new InsureBean(2000, 500000, 1000000));
        INSURE_BEANS.add(new InsureBean(3000, 1000000, 2000000));
        INSURE_BEANS.add(new InsureBean(5000, 2000000, 3000000));
        MAX_INSURE_BEAN = new InsureBean(8000, 3000000, 5000000);
        INSURE_BEANS.add(MAX_INSURE_BEAN);
    }


    InsureCalculator(
            Integer insureDeclareValue,
            Integer insureRate,
            Integer insureCategory,
            Integer insureMinimum
    ) {

        if (insureDeclareValue == null
                || insureDeclareValue <= 0) {
            throw new RateCaculatorException(12, "insure declare value Beyond the scope");
        }

        // Declared values above 10,000,000 fail with code 12 for ZERO_RATE and ONE_RATE, and again
        // for TWO_RATE just below.
        if ((insureCategory == RateConstants.ZERO_RATE || RateConstants.ONE_RATE == insureCategory) && insureDeclareValue > 1000000 * 10) {
            throw new RateCaculatorException(12, "insure declare value Beyond the scope");
        }

        if(insureCategory == RateConstants.TWO_RATE && insureDeclareValue > 1000000 * 10){
            throw new RateCaculatorException(12, "insure declare value Beyond the scope");
        }

        if(insureRate == null || insureRate < 0){
            throw new RateCaculatorException(25, "insureRate Beyond the scope");
        }

        if (insureCategory != null && insureCategory != RateConstants.ZERO_RATE && RateConstants.ONE_RATE != insureCategory && insureCategory != RateConstants.TWO_RATE) {
            throw new RateCaculatorException(26, "insureCategory Beyond the scope");
        }

        // Only TWO_RATE needs insureMinimum, because only that branch uses it as a floor.
        if(insureCategory==RateConstants.TWO_RATE && (insureMinimum==null || insureMinimum<0)){
            throw new RateCaculatorException(31, "insureMinimum Beyond the scope");
        }

        this.insureMinimum = insureMinimum;
        this.insureDeclareValue = insureDeclareValue;

        if (insureRate == null) {
            this.insureRate = 0;
        } else {
            this.insureRate = insureRate;
        }

        if (insureCategory == null) {
            this.insureCategory = RateConstants.ZERO_RATE;
        } else {
            this.insureCategory = insureCategory;
        }
    }

    /**
     * 计算保价金额
     *
     * @return
     */
    int calcInsureAmount() {
        return calcInsureResult().getInsureAmount();
    }

    /**
     * 计算详细保险费结果
     *
     * @return
     */
    InsureResult calcInsureResult() {
        InsureResult insureResult = new InsureResult();
        insureResult.setInsureDeclareValue(insureDeclareValue);
        insureResult.setInsureRate(insureRate);
        InsureBean insureBean = null;
        // A declared value above the last tier's maximum leaves the loop without a break, so the
        // last tier is used.
        for (InsureBean bean : INSURE_BEANS) {
            insureBean = bean;
            int maxValue = bean.getMaxValue();
            if (insureDeclareValue <= maxValue) {
                break;
            }
        }
        Integer amount = insureBean.getAmount();
        BigDecimal rate = null;

        // An insureRate above 10000 gives its excess over 10000 as a fraction, so 10500 gives
        // 0.05. Otherwise it is a percentage off, so 20 gives 0.80 and 0 gives 1.
        if (insureRate > 10000) {
            rate = new BigDecimal(insureRate - 10000).divide(new BigDecimal(10000));
        } else {
            rate = new BigDecimal(100 - insureRate).divide(new BigDecimal(100));
        }
        if (RateConstants.ZERO_RATE.equals(insureCategory)) {
            // Example: tier amount 700 with insureRate 20 gives 7 × 0.80 = 5.6, rounded half-up to
            // 6 and returned as 600, so results move in steps of 100.
            if (insureRate == 0) {
                insureResult.setInsureAmount(amount);
            } else {
                insureResult.setInsureAmount(new BigDecimal(amount).divide(new BigDecimal(100)).multiply(rate).setScale(0, RoundingMode.HALF_UP).multiply(new BigDecimal(100)).intValue());
            }
        } else if (RateConstants.ONE_RATE.equals(insureCategory)) {
            // Matches on the tier amount. The 500 tier reports rate 60 and amount 200, and the 600
            // tier reports rate 50 and amount 300. Every other tier reports rate 0 with its amount
            // unchanged, and insureRate is ignored.
            if (500 == amount) {
                insureResult.setInsureRate(60);
                insureResult.setInsureAmount(200);
            } else if(600 == amount){
                insureResult.setInsureRate(50);
                insureResult.setInsureAmount(300);
            }else{
                insureResult.setInsureRate(0);
                insureResult.setInsureAmount(amount);
            }

        } else if (RateConstants.TWO_RATE.equals(insureCategory)) {

            // Example: declared value 123456 with insureRate 99 gives 1234.56 × 0.01 = 12.3456,
            // rounded up to 13, so 1300. If insureMinimum is larger, it is used instead.
            Integer calInsureAmount = new BigDecimal(insureDeclareValue).divide(new BigDecimal(100)).multiply(rate).setScale(0, RoundingMode.UP).multiply(new BigDecimal(100)).intValue();
            if(calInsureAmount <insureMinimum){
                insureResult.setInsureAmount(insureMinimum);
            }else {
                insureResult.setInsureAmount(calInsureAmount);
            }

        } else {
            throw new RateCaculatorException(26, "insureCategory Beyond the scope");
        }
        return insureResult;
    }
}
