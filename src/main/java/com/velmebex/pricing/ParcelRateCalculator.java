/*
 * Validates a parcel pricing request once in the constructor, then turns it into a fee breakdown
 * in calculatePrice. The constructor checks the fields each settlement category needs and writes
 * defaults back into the request, which the other methods then read through the shared request
 * field. calculatePrice picks a price rule and works out the same-province flag, price category
 * and strategy set. It prices the parcel by a settlement amount, a scripted special rule, or
 * weight and size tiers, then applies restriction surcharges and discounts and adds insurance,
 * material, COD, freight insurance and label fees. Tier lookup, added-step pricing and
 * best-segment selection are shared by calculatePrice and checkRestriction.
 */
package com.velmebex.pricing;

import com.velmebex.rate.bean.AddedWeightPriceRuleBean;
import com.velmebex.rate.bean.ParcelPriceRule;
import com.velmebex.rate.bean.ParcelPriceRuleBean;
import com.velmebex.rate.bean.ParcelPriceSpecialRuleBean;
import com.velmebex.rate.bean.Restricted;
import com.velmebex.rate.bean.RestrictedRuleBean;
import com.velmebex.rate.exception.RateCaculatorException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

/**
 * Instances exist only for requests that pass the constructor's checks, so methods below rely on
 * them. For example, a price rule is non-null outside the uniform and discount categories, and
 * codEnabled is non-null.
 */
class ParcelRateCalculator {
    /**
     * Validated request, shared by the methods below. The constructor and calculatePrice also
     * write defaults, a cleared discount limit or a zero label amount into it, so the caller sees
     * these changes.
     */
    private ParcelRateInput request;
    /**
     * Settlement category whose parcel amount is the request's uniform amount, with no discount.
     */
    public final static Integer uniformAmountCategory = 1;
    /**
     * Settlement category whose parcel amount is the pre-discount amount reduced by discountRate
     * percent.
     */
    public final static Integer discountAmountCategory = 2;
    /**
     * Accepted expressCategory values; any other non-null value is rejected by the constructor
     * with code 5.
     */
    private static final Set<Integer> expressCategories = new HashSet<>(Arrays.asList(uniformAmountCategory, discountAmountCategory, 3));
    /**
     * Built once at class load from MaterialAmountCalculator. A non-null materialCategory outside
     * it is rejected with code 4, so the fixed-price material codes below are reachable only when
     * that list contains them.
     */
    private static final Set<Integer> materialCategories = new HashSet<>(MaterialAmountCalculator.getMaterialCategoryList());
    /**
     * Material codes 99, 98 and 97 replace the parcel amount with fixed prices in calculatePrice
     * instead of adding a material fee.
     */
    private static final Integer wrsMaterialCategory = 99;
    private static final Integer wrs0808MaterialCategory = 98;
    private static final Integer storeMarketMaterialCategory = 97;

    /**
     * Checks run in a fixed order, and the first failure throws with its own code. Defaults
     * written to the request before a failure stay in it; the field is assigned only after every
     * check passes.
     */
    ParcelRateCalculator(ParcelRateInput request) throws RateCaculatorException {

        // Uniform settlement needs only the uniform amount and no price rule, so priceRule may be
        // null on that path; calculatePrice guards it before reading the client grade.
        if (uniformAmountCategory.equals(request.getParcelAmountSettlementCategory())) {
            if (request.getParcelUniformAmount() == null) {
                throw new RateCaculatorException(19, "parcelUniformAmount value not exist");
            }
        } else if (discountAmountCategory.equals(request.getParcelAmountSettlementCategory())) {
            if (request.getPreDiscountParcelAmount() == null) {
                throw new RateCaculatorException(20, "preDiscountParcelAmount value not exist");
            }
            if (request.getDiscountRate() == null) {
                throw new RateCaculatorException(21, "parcelAmountDiscount discountRate value not exist");
            }
            // A rate of 100 is accepted and yields a zero amount; only values above 100 fail.
            if (100 < request.getDiscountRate()) {
                throw new RateCaculatorException(11, "discountRate value is illegal");
            }
        } else {
            // Every other settlement category, including the label-price one, needs a price rule.
            // Express category HIGH uses the speed rule and speed discount, the rest use the
            // ordinary ones, and a missing discount becomes 0.
            if (RateConstants.HIGH.equals(request.getExpressCategory())) {
                // 快运只看 快运字段
                if (request.getSpeedPriceRule() == null) {
                    throw new RateCaculatorException(28, "speed priceRule value not exist");
                }
                if (request.getSpeedPriceRule().getClientGrade() == null) {
                    throw new RateCaculatorException(28, "speed clientGrade value not exist");
                }
                if (request.getSpeedDiscountRate() == null) {
                    request.setSpeedDiscountRate(0);
                } else if (100 < request.getSpeedDiscountRate()) {
                    throw new RateCaculatorException(29, "speed discountRate value is illegal");
                }
            } else {
                if (request.getPriceRule() == null) {
                    throw new RateCaculatorException(0, "priceRule value not exist");
                }
                if (request.getPriceRule().getClientGrade() == null) {
                    throw new RateCaculatorException(0, "clientGrade value not exist");
                }
                if (request.getDiscountRate() == null) {
                    request.setDiscountRate(0);
                } else if (100 < request.getDiscountRate()) {
                    throw new RateCaculatorException(11, "discountRate value is illegal");
                }
            }
        }
        // An explicit sameProvince flag makes the province codes optional. Without it both codes
        // must be non-empty, because calculatePrice derives the flag from them.
        if (request.getSameProvince() == null) {
            if (request.getSrcProvinceCode() == null || request.getSrcProvinceCode().length() <= 0) {
                throw new RateCaculatorException(1, "srcProvinceCode value not allowed");
            }
            if (request.getDstProvinceCode() == null || request.getDstProvinceCode().length() <= 0) {
                throw new RateCaculatorException(2, "dstProvinceCode value should not allowed");
            }
        }
        // weight=0 时, 除统一价和折扣价外视为未填写
        if (request.getWeight() != null) {
            // Example: weight 0 with weighing category ONE becomes null and then fails with code
            // 3, while weight 0 under uniform settlement is kept as 0.
            if (request.getWeight() == 0) {
                if (!uniformAmountCategory.equals(request.getParcelAmountSettlementCategory())
                        && !discountAmountCategory.equals(request.getParcelAmountSettlementCategory())) {
                    request.setWeight(null);
                    if (RateConstants.ONE.equals(request.getWeighingCategory()) || RateConstants.THREE.equals(request.getWeighingCategory())) {
                        throw new RateCaculatorException(3, "weight value should not less than 0");
                    }
                }
            } else if (request.getWeight() < 0) {
                throw new RateCaculatorException(3, "weight value should not less than 0");
            }
        } else {
            // Weighing categories ONE and THREE price by actual weight, so a missing weight is
            // refused here.
            if (RateConstants.ONE.equals(request.getWeighingCategory()) || RateConstants.THREE.equals(request.getWeighingCategory())) {
                throw new RateCaculatorException(3, "weight value should not less than 0");
            }
        }
        if (request.getMaterialCategory() != null && !materialCategories.contains(request.getMaterialCategory())) {
            throw new RateCaculatorException(4, "materialCategory value not allowed " + request.getMaterialCategory());
        }
        if (request.getExpressCategory() != null && !expressCategories.contains(request.getExpressCategory())) {
            throw new RateCaculatorException(5, "expressCategory value  not allowed " + request.getExpressCategory());
        }
        // Insurance is checked only when insured is true. A negative declared value or rate fails,
        // and a missing rate becomes 0.
        if (request.getInsured() != null && request.getInsured()) {
            if (request.getInsureDeclareValue() == null || request.getInsureDeclareValue() < 0) {
                throw new RateCaculatorException(6, "insureDeclareValue not allowed " + request.getInsureDeclareValue());
            }
            if (request.getInsureRate() == null) {
                request.setInsureRate(0);
            } else if (request.getInsureRate() < 0) {
                throw new RateCaculatorException(25, "insureRate not allowed " + request.getInsureRate());
            }
        }
        Integer length = request.getLength();
        Integer width = request.getWidth();
        Integer height = request.getHeight();
        // Dimensions are all-or-none. With none, a weight is required, and categories TWO, THREE
        // and FOUR, which need dimensions, are refused; with all three, each must be zero or more.
        if (length == null) {
            if (width != null || height != null) {
                throw new RateCaculatorException(7, "Length Width Height should all is null");
            }
            if (request.getWeight() == null) {
                throw new RateCaculatorException(3, "Weight Length Width Height should not all is null");
            }
            // 按长宽高计重的方式下, 长宽高为空时 报错
            if (RateConstants.TWO.equals(request.getWeighingCategory())
                    || RateConstants.THREE.equals(request.getWeighingCategory())
                    || RateConstants.FOUR.equals(request.getWeighingCategory())) {
                throw new RateCaculatorException(3, "Weight Length Width Height should not all is null");
            }
        } else {
            if (width == null || height == null) {
                throw new RateCaculatorException(7, "Length Width Height should all is not null");
            } else {
                if (length < 0 || width < 0 || height < 0) {
                    throw new RateCaculatorException(8, "Length Width Height not less than 0");
                }
            }
        }

        // Uniform COD needs the amount and the uniform fee; other COD types need the amount,
        // poundage rate and minimum. All of them must be non-negative.
        if (request.getCodEnabled() != null && request.getCodEnabled()) {
            if (CodFeeCalculator.UNIFORM_COD_TYPE.equals(request.getCodSettlementCategory())) {
                if (request.getCodAmount() == null || request.getCodUniformAmount() == null) {
                    throw new RateCaculatorException(13, "cod params not enough");
                }
                if (request.getCodAmount() < 0) {
                    throw new RateCaculatorException(14, "codAmount not less than 0");
                }
                if (request.getCodUniformAmount() < 0) {
                    throw new RateCaculatorException(18, "codUniformAmount not less than 0");
                }
            } else {
                if (request.getCodAmount() == null || request.getCodPoundageRate() == null || request.getCodPoundageMinimum() == null) {
                    throw new RateCaculatorException(13, "cod params not enough");
                }
                if (request.getCodAmount() < 0) {
                    throw new RateCaculatorException(14, "codAmount not less than 0");
                }
                if (request.getCodPoundageRate() < 0) {
                    throw new RateCaculatorException(15, "codPoundageRate not less than 0");
                }
                if (request.getCodPoundageMinimum() < 0) {
                    throw new RateCaculatorException(16, "codPoundageMinimum not less than 0");
                }
            }
        } else {
            // Normalising a null flag to false lets calculatePrice unbox getCodEnabled without a
            // null check.
            request.setCodEnabled(false);
        }
        this.request = request;
    }

    /**
     * Prices a weight against the rule's tiers and returns the charged weight and amount with
     * policy DEFAULT_CAP_CODE. Weights up to the last tier round up to the matching tier bound;
     * heavier ones are charged as the last tier plus whole added steps.
     */
    private PriceSegment priceByWeight(int weight, ParcelPriceRule priceRule, boolean sameProvince, Integer priceType) {
        Integer clientGrade = priceRule.getClientGrade();
        Integer amount = null;
        int extWeight = 0;
        PriceSegment priceSegment = new PriceSegment();
        priceSegment.setPricePolicy(RateConstants.DEFAULT_CAP_CODE);
        ParcelPriceRuleBean parcelPriceRuleBean = priceRule.getLastPriceRule();
        int lastWeight = parcelPriceRuleBean.getWeight();
        AddedWeightPriceRuleBean addedWeightRule = priceRule.getAddedWeightRule();
        if (weight > lastWeight) {
            // The float division keeps the fraction, so ceil counts a partial step as a full one.
            // Example: last tier 30000, weightRenew 1000 and weight 32500 give ceil(2.5) = 3 steps
            // and a charged weight of 33000. Each step adds 1000 to the charged weight whatever
            // weightRenew is.
            extWeight = (int) Math.ceil((weight - lastWeight) / Float.valueOf(String.valueOf(addedWeightRule.getWeightRenew())));
            parcelPriceRuleBean = findRuleByWeight(lastWeight, priceRule);
            weight = lastWeight + extWeight * 1000;
        } else {
            // Example: tiers 1000, 3000, 5000 and weight 2200 pick the 3000 tier, and 3000 becomes
            // the charged weight.
            parcelPriceRuleBean = findRuleByWeight(weight, priceRule);
            weight = parcelPriceRuleBean.getWeight();
        }
        if (parcelPriceRuleBean != null) {
            amount = getBasePrice(parcelPriceRuleBean, sameProvince, priceType);
            // Beyond the last tier the base price is replaced, not added to. Client grade
            // CATEGORY_99 keeps the last tier's base price, even though the charged weight still
            // includes the steps.
            if (!RateConstants.CATEGORY_99.equals(clientGrade) && extWeight > 0) {
                Integer addAmount = calcAddedWeightAmount(extWeight, addedWeightRule, sameProvince, priceType);
                // Example: an out-of-province renew start of 5000 plus 3 steps at 2000 each gives
                // 11000.
                amount = sameProvince ? addedWeightRule.getInProvincePriceRenewStart() + addAmount : addedWeightRule.getOutProvincePriceRenewStart() + addAmount;
                // Same-province pricing overrides the in/out choice made on the previous line with
                // its own renew start.
                if (RateConstants.DEFAULT_LOW.equals(priceType)) {
                    amount = addedWeightRule.getSameProvincePriceRenewStart() + addAmount;
                }
            }
        }
        priceSegment.setWeight(weight);
        priceSegment.setAmount(amount);
        return priceSegment;
    }

    /**
     * Called only when both weight and side-sum segments exist, so the weight and all three sides
     * are non-null here. Without a positive weightOrLwhRestrict, a HIGH express parcel is
     * non-standard, and others are standard when weight is at most 3000, the longest side at most
     * 42 and the shortest at most 6. With a positive limit, only the weight is compared to it.
     */
    private boolean isStandardParcel() {
        if (request.getWeightOrLwhRestrict() == null || request.getWeightOrLwhRestrict() <= 0) {
            if (RateConstants.HIGH.equals(request.getExpressCategory())) {
                return false;
            }
            return request.getWeight() <= 3000 && longestSide() <= 42 && shortestSide() <= 6;
        } else {
            return request.getWeight() <= request.getWeightOrLwhRestrict();
        }
    }

    /**
     * Largest of the three sides; equal length and width fall through to the width and height
     * comparison and give the same maximum.
     */
    private int longestSide() {
        if (request.getLength() > request.getWidth()) {
            return (request.getLength() > request.getHeight() ? request.getLength() : request.getHeight());
        } else {
            return (request.getWidth() > request.getHeight() ? request.getWidth() : request.getHeight());
        }
    }

    /**
     * Smallest of the three sides, by the same pairwise comparisons as longestSide.
     */
    private int shortestSide() {
        if (request.getLength() < request.getWidth()) {
            return (request.getLength() < request.getHeight() ? request.getLength() : request.getHeight());
        } else {
            return (request.getWidth() < request.getHeight() ? request.getWidth() : request.getHeight());
        }
    }

    /**
     * Result of one pricing method: the charged weight, the amount, and a pricePolicy code that
     * selectPriceSegment may overwrite to mark how the segment was chosen.
     */
    private class PriceSegment {
        private int weight;
        private int amount;
        private int pricePolicy;

        public int getWeight() {
            return weight;
        }

        public int getAmount() {
            return amount;
        }

        public int getPricePolicy() {
            return pricePolicy;
        }

        public void setWeight(int weight) {
            this.weight = weight;
        }

        public void setAmount(int amount) {
            this.amount = amount;
        }

        public void setPricePolicy(int pricePolicy) {
            this.pricePolicy = pricePolicy;
        }
    }

    /**
     * Returns a full fee breakdown. Special strategies and material codes run after the parcel
     * amount is known and can replace it; the other fees are then added to form the total.
     */
    ParcelRateResult calculatePrice() throws RateCaculatorException {
        ParcelPriceRule priceRule = null;
        // HIGH express uses the speed rule and clears the discount limit on the request, so
        // RateHelper.discount later receives null for it.
        if(RateConstants.HIGH.equals(request.getExpressCategory())) {
            // 快运只看 快运字段
            priceRule = request.getSpeedPriceRule();
            request.setDiscountLimit(null);
        } else {
            priceRule = request.getPriceRule();
        }
        
        // Client grade PERCENT_100 skips all other pricing and returns fixed province-based
        // amounts.
        if (priceRule != null && RateConstants.PERCENT_100.equals(priceRule.getClientGrade())) {
            return buildFlatPriceResult(request);
        }

        Integer discountRate;
        Integer weight;
        Integer lwhWeight = 0;
        Integer pricePolicy;
        Integer clientGrade = null;
        Integer parcelAmount;
        Integer parcelUniformAmount;
        Integer preDiscountParcelAmount;
        // Created early so the restriction step can record its code and weight bounds on it.
        ParcelRateResult priceResult = new ParcelRateResult();

        String priceStrategy = request.getPriceStrategy();
        Set<String> priceStrategies = new HashSet<String>();

        int upcountryAmount = 0;

        // Comma-separated codes become a set, so duplicates collapse and order is lost; parts are
        // not trimmed.
        if (priceStrategy != null && !"".equals(priceStrategy)) {
            String[] strategySplits = priceStrategy.split(",");
            for (String split : strategySplits) {
                priceStrategies.add(split);
            }
        }

        // In this class ps_ka_eu is only reported. calcUpcountryFee reads the request flag itself.
        if (Boolean.TRUE.equals(request.getExcludeUpcountryEnabled())) {
            priceStrategies.add("ps_ka_eu");
        }

        // A sameProvince value on the request is used as given; null means it is derived below.
        Boolean sameProvince = request.getSameProvince() == null ? null : request.getSameProvince();

        // A null flag is derived as follows. Policy DEFAULT_LOW_CAP passes both codes to
        // isEmsSameProvince; otherwise one code is tested, the source when the rule's policy is
        // DEFAULT_HIGH_CAP and the destination in every other case.
        if (sameProvince == null) {
            String srcProvinceCode = request.getSrcProvinceCode();
            String dstProvinceCode = request.getDstProvinceCode();
            // 计算是否同省
            if (RateConstants.DEFAULT_LOW_CAP.equals(request.getSameProvincePolicy())) {
                sameProvince = RateHelper.isEmsSameProvince(srcProvinceCode, dstProvinceCode);
            } else {
                if(priceRule!=null) {
                    if(RateConstants.DEFAULT_HIGH_CAP.equals(priceRule.getSameProvincePolicy())) {
                        sameProvince = RateHelper.isSameProvince(srcProvinceCode);
                    }else {
                        sameProvince = RateHelper.isSameProvince(dstProvinceCode);
                    }
                }else {
                    sameProvince = RateHelper.isSameProvince(dstProvinceCode);
                }
            }
        }

        // Called before ps_sp is added, so its first test sees only strategies from the request.
        Integer priceCategory = resolvePriceCategory(priceRule, priceStrategies);

        // 按同省阶梯计价时加上 ps_sp 策略
        if (!priceStrategies.contains("ps_sp") && RateConstants.DEFAULT_LOW.equals(priceCategory)) {
            priceStrategies.add("ps_sp");
        }

        // The non-same-province category drops ps_sp, so checkRestriction does not force
        // same-province tiers and the reported strategy does not list them.
        if (RateConstants.DEFAULT_ZERO_FEE.equals(priceCategory)) {
            priceStrategies.remove("ps_sp");
        }

        // Upcountry status is looked up for every settlement category and reported, but a fee is
        // charged only on the rule-priced path.
        UpcountryInfo upcountryInfo = RateHelper.getUpcountryResult(request.getUpcountryCategory(), request.getDstCityCode(), request.getDstDistrictCode(), request.getDstPostalCode(),
                request.getUpcountryPostalCodes());
        boolean upcountry = upcountryInfo.getUpcountry();

        if (uniformAmountCategory.equals(request.getParcelAmountSettlementCategory())) {
            // 统一价格
            preDiscountParcelAmount = request.getParcelUniformAmount();
            discountRate = 0;
            parcelAmount = preDiscountParcelAmount;
            parcelUniformAmount = request.getParcelUniformAmount();
            // Uniform settlement reports the request's weight as given, possibly null or 0, with
            // policy THREE_CODE.
            weight = request.getWeight();
            pricePolicy = RateConstants.THREE_CODE;
        } else if (discountAmountCategory.equals(request.getParcelAmountSettlementCategory())) {
            // 折扣价格
            preDiscountParcelAmount = request.getPreDiscountParcelAmount();
            discountRate = request.getDiscountRate();
            // Integer arithmetic truncates: 1999 at 15 percent off gives 1999 * 85 / 100 = 1699.
            if (discountRate != 0) {
                parcelAmount = (preDiscountParcelAmount * (100 - discountRate)) / 100;
            } else {
                parcelAmount = preDiscountParcelAmount;
            }
            parcelUniformAmount = null;
            weight = request.getWeight();
            pricePolicy = RateConstants.FOUR_CODE;
        } else if (RateConstants.SEVEN.equals(request.getParcelAmountSettlementCategory())) {
            // 标签价格=0
            weight = request.getWeight();
            // Label-price settlement forces every parcel amount and the label fee to zero, so the
            // total comes only from insurance, material, COD and freight fees.
            pricePolicy = RateConstants.SEVEN;
            request.setLabelAmount(0);
            preDiscountParcelAmount = 0;
            parcelAmount = 0;
            parcelUniformAmount = 0;
            discountRate = 0;
        } else {
            // priceRule is non-null here because the constructor required it for this category and
            // the PERCENT_100 case has already returned.
            clientGrade = priceRule.getClientGrade();
            if (RateConstants.HIGH.equals(request.getExpressCategory())) {
                discountRate = request.getSpeedDiscountRate();
            } else {
                discountRate = request.getDiscountRate();
            }
            parcelUniformAmount = null;
            upcountryAmount = calcUpcountryFee(request.getExcludeUpcountryEnabled(), priceRule, upcountryInfo);
            Integer amount;
            // 专项特殊规则计价
            PriceSegment priceSegment = calcBySpecialRules(RateConstants.EIGHT, priceRule.getSpecialRules(), sameProvince);
            if (priceSegment != null) {
                weight = priceSegment.getWeight();
                amount = priceSegment.getAmount();
                pricePolicy = priceSegment.getPricePolicy();
            } else {
                PriceSegment priceByWeight = null;
                PriceSegment priceByLwhSum = null;
                PriceSegment priceByLwhProduct = null;
                if (request.getWeight() != null) {
                    // 按重记价
                    priceByWeight = priceByWeight(request.getWeight(), priceRule, sameProvince, priceCategory);
                }

                // Size pricing needs all three sides. A zero sum skips the sum-based segment,
                // leaving priceByLwhSum null.
                if (request.getLength()!=null && request.getWidth()!=null && request.getHeight()!=null){
                    int lwhSum = request.getLength() + request.getWidth() + request.getHeight();
                    // 按lwh之和计价
                    if(lwhSum>0){
                        priceByLwhSum = priceByLwh(lwhSum, priceRule, sameProvince, priceCategory);
                    }

                    // 按lwh之乘积计价
                    if (RateConstants.FOUR.equals(request.getWeighingCategory())
                            || RateConstants.THREE.equals(request.getWeighingCategory())){
                        // Volume pricing: the product of the sides, divided by RateConstants.SIX
                        // and rounded up, is priced as if it were a weight, with the same tiers
                        // and steps.
                        double result = (request.getLength()) * (request.getWidth()) * (request.getHeight());
                        result = result / RateConstants.SIX;
                        priceByLwhProduct = priceByWeight((int)Math.ceil(result * 1.0), priceRule, sameProvince, priceCategory);
                    }

                }
                // Neither an actual weight nor a positive side sum leaves nothing to price.
                if (priceByWeight == null && priceByLwhSum == null) {
                    throw new RateCaculatorException(10, "calc parcelAmount error, no result");
                }
                // The sum-based charged weight is reported even when the weight segment is the one
                // used.
                if (priceByLwhSum != null) {
                    lwhWeight = priceByLwhSum.getWeight();
                }
                PriceSegment bestSegment = selectPriceSegment(priceByWeight, priceByLwhSum, priceByLwhProduct, request.getWeighingCategory());
                // The chosen charged weight feeds the discount check below and is reported as the
                // parcel weight.
                weight = bestSegment.getWeight();
                amount = bestSegment.getAmount();
                pricePolicy = bestSegment.getPricePolicy();
            }
            // May add ps_ka_re to priceStrategies, which then shows in the returned strategy.
            RestrictedResult restrictedResult = checkRestriction(priceStrategies);

            priceResult.setRestrictedEnabled(restrictedResult.getRestrictedEnabled());
            if (Boolean.TRUE.equals(restrictedResult.getRestrictedEnabled())) {
                // Ratio 150 raises 2000 to 3000. Ratio 100, used when the weight is over the
                // maximum, leaves the amount unchanged but still sets the result code and bounds.
                amount = amount * restrictedResult.getRatio() / 100;
                priceResult.setCode(restrictedResult.getCode());
                priceResult.setMinWeight(restrictedResult.getRestricted().getMinWeight());
                priceResult.setMaxWeight(restrictedResult.getRestricted().getMaxWeight());
            }
            // The pre-discount figure includes the upcountry fee.
            preDiscountParcelAmount = amount + upcountryAmount;
            // 折扣只作用于运费, 不含偏远附加费
            if (discountRate != 0 && RateHelper.discount(weight, sameProvince, request.getDiscountLimit())) {
                amount = (amount * (100 - discountRate)) / 100;
            } else {
                discountRate = 0;
            }
            parcelAmount = amount + upcountryAmount;
        }

        // Only the first matching strategy applies. Each sets a fixed parcel amount and zeroes the
        // discount, client grade and upcountry fee.
        if (priceStrategies.contains("ps_wrs_material")) {
            discountRate = 0;
            clientGrade = 0;
            if (sameProvince) {
                preDiscountParcelAmount = 1900;
                parcelAmount = 1900;
            } else {
                preDiscountParcelAmount = 4000;
                parcelAmount = 4000;
            }
            upcountryAmount = 0;
        } else if (priceStrategies.contains("ps_wrs_0808")) {
            discountRate = 0;
            preDiscountParcelAmount = 800;
            parcelAmount = 800;
            clientGrade = 0;
            upcountryAmount = 0;
        } else if (priceStrategies.contains("ps_store_market_material")) {
            clientGrade = 0;
            discountRate = 0;
            if (sameProvince) {
                preDiscountParcelAmount = 2500;
                parcelAmount = 2500;
            } else {
                preDiscountParcelAmount = 4000;
                parcelAmount = 4000;
            }
            upcountryAmount = 0;
        }

        int materialAmount = 0;
        Integer materialCategory = request.getMaterialCategory();
        // Client grade CATEGORY_99 skips material handling, leaving the material fee at 0. Codes
        // 99, 98 and 97 are checked after the strategies above and overwrite those amounts; other
        // codes add a material fee from RateCalculator.
        if (materialCategory != null && (priceRule == null || !RateConstants.CATEGORY_99.equals(priceRule.getClientGrade()))) {
            if (wrsMaterialCategory.equals(materialCategory)) {
                discountRate = 0;
                if (sameProvince) {
                    preDiscountParcelAmount = 1900;
                    parcelAmount = 1900;
                } else {
                    preDiscountParcelAmount = 4000;
                    parcelAmount = 4000;
                }
                materialAmount = 0;
                upcountryAmount = 0;
            } else if (wrs0808MaterialCategory.equals(materialCategory)) {
                discountRate = 0;
                preDiscountParcelAmount = 800;
                parcelAmount = 800;
                materialAmount = 0;
                upcountryAmount = 0;
            } else if (storeMarketMaterialCategory.equals(materialCategory)) {
                discountRate = 0;
                materialAmount = 0;
                if (sameProvince) {
                    preDiscountParcelAmount = 2500;
                    parcelAmount = 2500;
                } else {
                    preDiscountParcelAmount = 4000;
                    parcelAmount = 4000;
                }
                upcountryAmount = 0;
            } else {
                RateCalculator rateCalculator = new RateCalculator();
                materialAmount = rateCalculator.calcMaterialAmount(materialCategory);
            }
        }

        // Defaults are written to the request and echoed in the result.
        if (request.getInsureCategory() == null) {
            request.setInsureCategory(RateConstants.ZERO_RATE);
        }
        if (request.getInsureMinimum() == null) {
            request.setInsureMinimum(0);
        }
        int insureRate = 0;
        int insureAmount = 0;
        // The insurance fee and effective rate come from RateCalculator, only for insured parcels.
        if (request.getInsured() != null && request.getInsured()) {
            // 保价费用
            int insureDeclareValue = request.getInsureDeclareValue();
            RateCalculator rateCalculator = new RateCalculator();
            InsureResult insureResult = rateCalculator.calcInsureAmount(insureDeclareValue, request.getInsureRate(),
                    request.getInsureCategory(), request.getInsureMinimum());
            insureRate = insureResult.getInsureRate();
            insureAmount = insureResult.getInsureAmount();
        }
        int codPoundageAmount = 0;
        // codEnabled is never null here, because the constructor sets it to false when it was not
        // true.
        if (request.getCodEnabled()) {
            // cod费用
            CodFeeCalculator codFeeCalculator = new CodFeeCalculator(request.getCodAmount(), request.getCodSettlementCategory(),
                    request.getCodUniformAmount(), request.getCodPoundageRate(), request.getCodPoundageMinimum());
            codPoundageAmount = codFeeCalculator.calc();
        }
        // 运费险
        int freightAmount=0;
        if(Boolean.TRUE.equals(request.getFreightInsureEnabled())){
            FreightInsureCalculator freightInsureCalculator = new FreightInsureCalculator(request.getWeighingCategory(),
                    request.getWeight(),request.getLength(),request.getWidth(),request.getHeight());
           freightAmount = freightInsureCalculator.calc().getAmount();
        }

        // A label amount left unset counts as 0 in the total.
        if (request.getLabelAmount() == null) {
            request.setLabelAmount(0);
        }
        // 计算总费用
        int totalAmount = parcelAmount + insureAmount + materialAmount + codPoundageAmount + freightAmount + request.getLabelAmount();
        // orZero turns absent optional values into 0 in the result, while the COD settings are
        // copied as they are, nulls included.
        priceResult.setInsureDeclareValue(orZero(request.getInsureDeclareValue()));
        priceResult.setInsureAmount(insureAmount);
        priceResult.setInsureRate(orZero(insureRate));
        priceResult.setMaterialAmount(materialAmount);
        priceResult.setLabelAmount(request.getLabelAmount());
        priceResult.setPreDiscountParcelAmount(preDiscountParcelAmount);
        priceResult.setParcelAmount(parcelAmount);
        priceResult.setCodAmount(orZero(request.getCodAmount()));
        priceResult.setCodSettlementCategory(request.getCodSettlementCategory());
        priceResult.setCodUniformAmount(request.getCodUniformAmount());
        priceResult.setCodPoundageRate(request.getCodPoundageRate());
        priceResult.setCodPoundageMinimum(request.getCodPoundageMinimum());
        priceResult.setCodPoundageAmount(codPoundageAmount);
        priceResult.setUpcountryAmount(upcountryAmount);
        priceResult.setFreightInsureAmount(freightAmount);
        priceResult.setTotalAmount(totalAmount);
        priceResult.setWeight(weight);
        priceResult.setLwhWeight(lwhWeight);
        priceResult.setPricePolicy(pricePolicy);
        priceResult.setPriceStrategy(joinPriceStrategies(priceStrategies));
        priceResult.setClientGrade(clientGrade);
        priceResult.setDiscountRate(discountRate);
        priceResult.setSameProvince(sameProvince);
        priceResult.setUpcountry(upcountry);
        priceResult.setParcelUniformAmount(parcelUniformAmount);
        priceResult.setInsureCategory(request.getInsureCategory());
        priceResult.setInsureMinimum(request.getInsureMinimum());
        return priceResult;
    }

    /**
     * Upper bound of the same-province size column: the last rule's value when it has one,
     * otherwise the value of the last rule in the leading run of non-null values in list order.
     * Example: 60, 90, null, 120 gives 90; a null first value throws code 27.
     */
    private int resolveSameProvinceLwh(ParcelPriceRuleBean lastPriceRule, List<ParcelPriceRuleBean> rules) {
        Integer sameProvinceLwh = null;
        if (lastPriceRule != null && lastPriceRule.getSameProvinceLwh() != null) {
            sameProvinceLwh = lastPriceRule.getSameProvinceLwh();
        } else {
            for (ParcelPriceRuleBean rule : rules) {
                Integer currProvinceLwh = rule.getSameProvinceLwh();
                if (currProvinceLwh != null) {
                    sameProvinceLwh = currProvinceLwh;
                } else {
                    break;
                }
            }
            if (sameProvinceLwh == null) {
                throw new RateCaculatorException(27, "SameProvinceLwh Beyond the scope");
            }
        }
        return sameProvinceLwh;
    }

    /**
     * True when the store province is in SPECIAL_ZONE_CODES and the destination is either in that
     * set or flagged by dstThreeSouthProv. calcUpcountryFee then waives the fee.
     */
    private Boolean isInThreeSouthProvinces() {
        if (RateConstants.SPECIAL_ZONE_CODES.contains(request.getStoreProvinceCode())
                && (RateConstants.SPECIAL_ZONE_CODES.contains(request.getDstProvinceCode())
                || Boolean.TRUE.equals(request.getDstThreeSouthProv()))) {
            return true;
        }
        return false;
    }

    /**
     * Same lookup as resolveSameProvinceLwh, on the out-of-province size column, throwing code 27
     * when no bound is found.
     */
    private int resolveOutProvinceLwh(ParcelPriceRuleBean lastPriceRule, List<ParcelPriceRuleBean> rules) {
        Integer outProvinceLwh = null;
        if (lastPriceRule != null && lastPriceRule.getOutProvinceLwh() != null) {
            outProvinceLwh = lastPriceRule.getOutProvinceLwh();
        } else {
            for (ParcelPriceRuleBean rule : rules) {
                Integer currProvinceLwh = rule.getOutProvinceLwh();
                if (currProvinceLwh != null) {
                    outProvinceLwh = currProvinceLwh;
                } else {
                    break;
                }
            }
            if (outProvinceLwh == null) {
                throw new RateCaculatorException(27, "OutProvinceLwh Beyond the scope");
            }
        }
        return outProvinceLwh;
    }

    /**
     * Inverse of the split in calculatePrice: null for an empty set, otherwise the codes joined
     * with commas in the set's iteration order, which need not match the request's order.
     */
    private String joinPriceStrategies(Set<String> priceStrategies) {
        if (priceStrategies == null || priceStrategies.isEmpty()) {
            return null;
        } else {
            List<String> strategies = new ArrayList<>(priceStrategies);
            if (1 == strategies.size()) {
                return strategies.get(0);
            }
            StringBuilder strategy = new StringBuilder();
            for (int i = 0; i < strategies.size(); i++) {
                if (i < strategies.size() - 1) {
                    strategy.append(strategies.get(i) + ",");
                } else {
                    strategy.append(strategies.get(i));
                }
            }
            return strategy.toString();
        }
    }

    /**
     * Same-province tier pricing (DEFAULT_LOW) needs a rule that allows it plus one of two things:
     * ps_sp with destination "TH00", or a destination outside DEFAULT_ZONE_CODES that equals the
     * store province. The source here is the store province, not srcProvinceCode; everything else
     * gets DEFAULT_ZERO_FEE.
     */
    private Integer resolvePriceCategory(ParcelPriceRule priceRule, Set<String> priceStrategies) {
        String srcProvinceCode = request.getStoreProvinceCode();
        String dstProvinceCode = request.getDstProvinceCode();
        // 允许同省计价, 含 ps_sp 且目的省为 TH00
        if (null != priceRule
                && Boolean.TRUE.equals(priceRule.getSameProvincePriceAllow())
                && priceStrategies.contains("ps_sp")
                && "TH00".equals(dstProvinceCode)) {
            return RateConstants.DEFAULT_LOW;
        }
        // 允许同省计价, 目的省不在排除列表内且与网点省份相同
        if (null != priceRule
                && Boolean.TRUE.equals(priceRule.getSameProvincePriceAllow())
                && null != dstProvinceCode
                && !RateConstants.DEFAULT_ZONE_CODES.contains(dstProvinceCode)
                && dstProvinceCode.equals(srcProvinceCode)) {
            return RateConstants.DEFAULT_LOW;
        }
        return RateConstants.DEFAULT_ZERO_FEE;
    }

    /**
     * Decides whether a restriction surcharge applies. It returns a disabled result unless a
     * restricted rule exists, noRestricted is not set, a trigger applies and the destination
     * matches a restricted area. It then prices the parcel again to compare the charged weight
     * with that area's bounds.
     */
    RestrictedResult checkRestriction(Set<String> priceStrategies) throws RateCaculatorException {
        RestrictedResult result = new RestrictedResult();
        Integer customerTypeCategory = request.getCustomerTypeCategory();

        Boolean restricted;
        RestrictedRuleBean restrictedRule = request.getRestrictedRuleBean();
        restricted = false;
        if (restrictedRule != null) {
            if (Boolean.TRUE.equals(request.getNoRestricted())) {
                result.setRestrictedEnabled(false);
                return result;
            }
            // Triggers are parcel category FIVE or an existing ps_ka_re. Otherwise, with no parcel
            // category and the rule's switch on, customer types other than TWO are checked, and
            // type TWO only when the request asks for restriction.
            if (RateHelper.FIVE.equals(request.getParcelCategory())
                    || priceStrategies.contains("ps_ka_re")) {
                // 需要判断超限
                restricted = true;
            }
            else if (request.getParcelCategory() == null
                    && Boolean.TRUE.equals(restrictedRule.getSwitchEnabled())) {
                // 开启超限开关时 需要判断是否超限
                if(!RateHelper.TWO.equals(customerTypeCategory)) {
                    restricted = true;
                }else if(RateHelper.TWO.equals(customerTypeCategory) && Boolean.TRUE.equals(request.getRestricted())) {
                    // 开启超限才计算
                    restricted = true;
                }
            }

            if (!Boolean.TRUE.equals(restricted)) {
                result.setRestrictedEnabled(false);
                return result;
            }
            // 加上超限策略
            priceStrategies.add("ps_ka_re");

            RestrictedResult restrictedResult = RateHelper.getRestrictedWithOutWeight(
                    request.getDstCityCode(),
                    request.getDstDistrictCode(),
                    request.getDstPostalCode(),
                    restrictedRule.getRestrictedList()
            );
            // On a match the Restricted entry is stored before weight is judged, so calculatePrice
            // can report its bounds when a surcharge applies.
            if (Boolean.TRUE.equals(restrictedResult.getRestrictedEnabled())) {
                // 圈内
                result.setRestricted(restrictedResult.getRestricted());
                // Rule choice and same-province derivation repeat those in calculatePrice,
                // including clearing the discount limit for HIGH express.
                ParcelPriceRule priceRule = null;
                // 是否快运
                if(RateConstants.HIGH.equals(request.getExpressCategory())) {
                    // 快运只看 快运字段
                    priceRule = request.getSpeedPriceRule();
                    request.setDiscountLimit(null);
                } else {
                    priceRule = request.getPriceRule();
                }

                Boolean sameProvince = request.getSameProvince();
                if (sameProvince == null) {
                    String srcProvinceCode = request.getSrcProvinceCode();
                    String dstProvinceCode = request.getDstProvinceCode();
                    // 计算是否同省
                    if (RateConstants.DEFAULT_LOW_CAP.equals(request.getSameProvincePolicy())) {
                        sameProvince = RateHelper.isEmsSameProvince(srcProvinceCode, dstProvinceCode);
                    } else if (priceRule != null && RateConstants.DEFAULT_HIGH_CAP.equals(priceRule.getSameProvincePolicy())) {
                        sameProvince = RateHelper.isSameProvince(srcProvinceCode);
                    } else {
                        sameProvince = RateHelper.isSameProvince(dstProvinceCode);
                    }
                }
                // calculatePrice has already added or removed ps_sp in this set, so its presence
                // forces same-province tiers here.
                Integer priceCategory = resolvePriceCategory(priceRule, priceStrategies);
                // 含 ps_sp 时按同省阶梯计价
                if (priceStrategies.contains("ps_sp")) {
                    priceCategory = RateConstants.DEFAULT_LOW;
                }
                // 计算收费重量和收费金额。
                PriceSegment priceByWeight = null;
                PriceSegment priceByLwhSum = null;
                PriceSegment priceByLwhProduct = null;
                if (request.getWeight() != null) {
                    priceByWeight = priceByWeight(request.getWeight(), priceRule, sameProvince, priceCategory);
                }
                if (request.getLength()!=null && request.getWidth()!=null && request.getHeight()!=null){
                    int lwhSum = request.getLength() + request.getWidth() + request.getHeight();
                    if(lwhSum>0){
                        priceByLwhSum = priceByLwh(lwhSum, priceRule, sameProvince, priceCategory);
                    }

                    if (RateConstants.FOUR.equals(request.getWeighingCategory())
                            || RateConstants.THREE.equals(request.getWeighingCategory())){
                        priceByLwhProduct = priceByWeight((int) Math.ceil(((double) ((request.getLength()) * (request.getWidth()) * (request.getHeight()))) / RateConstants.SIX), priceRule, sameProvince, priceCategory);

                    }
                }
                if (priceByWeight == null && priceByLwhSum == null) {
                    throw new RateCaculatorException(10, "calc parcelAmount error, no result");
                }
                PriceSegment bestSegment = selectPriceSegment(priceByWeight, priceByLwhSum, priceByLwhProduct, request.getWeighingCategory());
                // Only the charged weight is used; the segment's amount is discarded, because
                // calculatePrice applies the ratio to its own amount.
                Integer weight = bestSegment.getWeight();
                Restricted restricted2 = restrictedResult.getRestricted();
                // Example with max 30000 and min 20000: a charged 31000 gives code THREE at ratio
                // 100, 25000 gives TWO_ALIAS at ratio 150, and 20000 gives no surcharge. A null
                // minimum means no surcharge below the maximum.
                if (restricted2.getMaxWeight() < weight) {
                    // 超过最大重量
                    result.setRestrictedEnabled(true);
                    result.setCode(RateHelper.THREE);
                    result.setRatio(100);
                } else if (restricted2.getMinWeight() == null) {
                    result.setRestrictedEnabled(false);
                } else if (restricted2.getMinWeight() < weight) {
                    // 超限收费
                    result.setRestrictedEnabled(true);
                    result.setCode(RateHelper.TWO_ALIAS);
                    result.setRatio(150);
                } else {
                    result.setRestrictedEnabled(false);
                }
            } else {
                result.setRestrictedEnabled(false);
            }
        } else {
            // Without a restricted rule, restricted still holds false here.
            result.setRestrictedEnabled(restricted);
        }

        return result;
    }

    /**
     * Null-to-zero helper for optional Integer fields.
     */
    private int orZero(Integer value) {
        return value == null ? 0 : value;
    }

    // 依次执行特殊规则脚本中的 fun 函数, 命中则按该规则计价, 均未命中返回 null
    private PriceSegment calcBySpecialRules(int pricePolicy, List<ParcelPriceSpecialRuleBean> specialRules, boolean sameProvince) {
        // An empty or missing list means no special pricing, and the caller falls back to weight
        // and size tiers.
        if (specialRules == null || specialRules.isEmpty()) {
            return null;
        }
        PriceSegment priceSegment = new PriceSegment();
        // The engine name defaults to JavaScript and can be set per request through
        // specialRuleLang.
        String lang = "JavaScript";
        if (request.getSpecialRuleLang() != null && !"".equals(request.getSpecialRuleLang())) {
            lang = request.getSpecialRuleLang();
        }
        for (ParcelPriceSpecialRuleBean parcelPriceSpecialRuleBean : specialRules) {
            try {
                // A fresh engine per rule keeps functions defined by one condition script from
                // carrying over into the next.
                ScriptEngineManager factory = new ScriptEngineManager();
                ScriptEngine engine = factory.getEngineByName(lang);
                engine.eval(parcelPriceSpecialRuleBean.getCondition());
                // Each condition script must define fun, taking the request and returning a
                // boolean. The first rule answering true supplies the charged weight, the policy
                // and the in- or out-of-province price, and later rules are not run.
                if ((boolean) ((Invocable) engine).invokeFunction("fun", request)) {
                    priceSegment.setWeight(parcelPriceSpecialRuleBean.getWeight());
                    priceSegment.setPricePolicy(pricePolicy);
                    priceSegment.setAmount(sameProvince ? parcelPriceSpecialRuleBean.getInProvincePrice()
                            : parcelPriceSpecialRuleBean.getOutProvincePrice());
                    return priceSegment;
                }
            } catch (Exception e) {
                // Any failure here becomes code 31 and stops pricing. Examples are an unknown
                // engine name (getEngineByName then returns null), a script error, a missing fun
                // or a non-boolean result.
                throw new RateCaculatorException(31, "js condition is illegal");
            }
        }
        return null;
    }

    // 按长宽高之和计价
    private PriceSegment priceByLwh(int lwhSum, ParcelPriceRule priceRule, boolean sameProvince, Integer priceType){
        // Prices the sum of the three sides the way priceByWeight prices weight. A sum within the
        // size column picks a tier whose weight becomes the charged weight; a larger sum adds
        // whole steps of lwhRenew.
        Integer clientGrade = priceRule.getClientGrade();
        Integer amount = null;
        int extWeight = 0;
        PriceSegment priceSegment = new PriceSegment();
        priceSegment.setPricePolicy(RateConstants.TWO_CODE);
        ParcelPriceRuleBean lastPriceRule = priceRule.getLastPriceRule();
        ParcelPriceRuleBean firstPriceRule = priceRule.getFirstPriceRule();
        int maxLwh;
        // Rules without in/out size columns use the single lwh column. Otherwise the bound depends
        // on the province flag, and same-province pricing replaces it with the same-province
        // column's bound.
        if (firstPriceRule.getInProvinceLwh() == null && firstPriceRule.getOutProvinceLwh() == null) {
            maxLwh = lastPriceRule.getLwh();
        } else {
            maxLwh = sameProvince ? resolveInProvinceLwh(lastPriceRule, priceRule.getRules())
                    : resolveOutProvinceLwh(lastPriceRule, priceRule.getRules());
            if (RateConstants.DEFAULT_LOW.equals(priceType)) {
                maxLwh = resolveSameProvinceLwh(lastPriceRule, priceRule.getRules());
            }
        }

        AddedWeightPriceRuleBean addedWeightRule = priceRule.getAddedWeightRule();
        ParcelPriceRuleBean parcelPriceRuleBean;

        // 长宽高之和大于最大值时, 超出部分按 lwhRenew 加价
        if (lwhSum > maxLwh) {
            // Example: bound 150, lwhRenew 10 and sum 173 give ceil(2.3) = 3 steps, and the
            // charged weight is the bound tier's weight plus 3000.
            extWeight = (int) Math.ceil((lwhSum - maxLwh) / Float.valueOf(String.valueOf(addedWeightRule.getLwhRenew())));
            parcelPriceRuleBean = findRuleByLwh(maxLwh, priceRule, sameProvince, priceType);
            lwhSum = parcelPriceRuleBean.getWeight() + extWeight * 1000;
        } else {
            parcelPriceRuleBean = findRuleByLwh(lwhSum, priceRule, sameProvince, priceType);
            lwhSum = parcelPriceRuleBean.getWeight();
        }
        if (parcelPriceRuleBean != null) {
            amount = getBasePrice(parcelPriceRuleBean, sameProvince, priceType);
            // As in priceByWeight, steps replace the base price with the renew start plus the
            // per-step charge, except for client grade CATEGORY_99.
            if (!RateConstants.CATEGORY_99.equals(clientGrade) && extWeight > 0) {
                Integer addAmount = calcAddedWeightAmount(extWeight, addedWeightRule, sameProvince, priceType);
                amount = sameProvince ? addedWeightRule.getInProvincePriceRenewStart() + addAmount : addedWeightRule.getOutProvincePriceRenewStart() + addAmount;
                if (RateConstants.DEFAULT_LOW.equals(priceType)) {
                    amount = addedWeightRule.getSameProvincePriceRenewStart() + addAmount;
                }
            }
        }
        priceSegment.setWeight(lwhSum);
        priceSegment.setAmount(amount);
        return priceSegment;
    }
    /**
     * 按称重方式选择计价结果
     */
    private PriceSegment selectPriceSegment(PriceSegment priceByWeight, PriceSegment priceByLwhSum,PriceSegment priceByLwhProduct,
                                            Integer weighingCategory){
        // 1、按单一方式计价时直接返回对应结果
        if (RateConstants.ONE.equals(weighingCategory)){
            // Single-method weighing categories return their own segment with a fixed policy code:
            // ONE uses weight (FIVE), TWO the side sum (SIX_CODE), FOUR the volume (TEN_CODE). The
            // constructor requires the weight or sides each of these needs.
            priceByWeight.setPricePolicy(RateConstants.FIVE);
            return priceByWeight;
        }
        if (RateConstants.TWO.equals(weighingCategory)){
            priceByLwhSum.setPricePolicy(RateConstants.SIX_CODE);
            return priceByLwhSum;
        }
        if (RateConstants.FOUR.equals(weighingCategory)){
            priceByLwhProduct.setPricePolicy(RateConstants.TEN_CODE);
            return priceByLwhProduct;
        }
        // 2、当策略为实际重量或计泡重量取大时,选择费用中高的那个
        if (RateConstants.THREE.equals(weighingCategory)){
            // Under category THREE, a weight up to volumeWeightRestrict is charged by actual
            // weight. Above it the higher of the weight and volume amounts wins, a tie going to
            // weight; for example, a weight amount of 1800 and a volume amount of 2400 pick the
            // volume segment.
            priceByWeight.setPricePolicy(RateConstants.NINE);
            if(request.getWeight().compareTo(request.getVolumeWeightRestrict())<=0){
                // 实重不超过 volumeWeightRestrict 时，走实重，不走泡重
                return priceByWeight;
            }else {
                priceByLwhProduct.setPricePolicy(RateConstants.TEN_CODE);
                return priceByWeight.getAmount()<priceByLwhProduct.getAmount()?priceByLwhProduct:priceByWeight;
            }
        }
        //3、非标准包裹时取按重量和按长宽高之和中费用高的那个
        if (priceByWeight!=null) {
            return (priceByLwhSum != null && !this.isStandardParcel() && priceByWeight.getAmount() < priceByLwhSum.getAmount() ? priceByLwhSum : priceByWeight);
        }
        else
        {
            return priceByLwhSum;
        }
    }

    /**
     * Fixed tariff for client grade PERCENT_100. It charges 6000 when the destination counts as
     * same province; otherwise 12000 for a postal code in RESTRICTED_POSTAL_CODES, reported as
     * upcountry, or 7000. The request's sameProvince flag and all optional fees are ignored, and
     * the total equals the parcel amount.
     */
    private ParcelRateResult buildFlatPriceResult(ParcelRateInput rateInput) {
        ParcelRateResult result = new ParcelRateResult();

        result.setUpcountry(false);
        result.setUpcountryAmount(0);
        int amount;
        // 判断是否同省
        if (RateHelper.isSameProvince(rateInput.getDstProvinceCode())) {
            result.setSameProvince(true);
            amount = 6000;
        } else {
            result.setSameProvince(false);
            if (RateHelper.RESTRICTED_POSTAL_CODES.contains(rateInput.getDstPostalCode())) {
                result.setUpcountry(true);
                amount = 12000;
            } else {
                amount = 7000;
            }
        }

        result.setPriceStrategy(rateInput.getPriceStrategy());
        result.setPricePolicy(RateConstants.DEFAULT_CAP_CODE);
        result.setInsureAmount(0);
        result.setMaterialAmount(0);
        result.setPreDiscountParcelAmount(amount);
        result.setParcelAmount(amount);
        result.setTotalAmount(amount);
        result.setLabelAmount(0);
        result.setInsureCategory(RateConstants.ZERO_RATE);
        result.setInsureMinimum(0);

        // The reported weight is the request's weight, or 1000 when only dimensions were given;
        // with neither, it stays unset.
        if (rateInput.getWeight() != null) {
            result.setWeight(rateInput.getWeight());
        } else if (rateInput.getLength() != null && rateInput.getWidth() != null && rateInput.getHeight() != null) {
            result.setWeight(1000);
        }

        return result;
    }

    /**
     * Throws code 9 above the last tier. Otherwise it returns the first rule in list order whose
     * weight is at least the input, so with ascending tiers this is the smallest bound that fits.
     */
    private ParcelPriceRuleBean findRuleByWeight(Integer weight, ParcelPriceRule priceRule) {
        List<ParcelPriceRuleBean> rules = priceRule.getRules();
        ParcelPriceRuleBean lastPriceRule = priceRule.getLastPriceRule();
        if (weight > lastPriceRule.getWeight()) {
            throw new RateCaculatorException(9, "Weight Beyond the scope");
        }
        ParcelPriceRuleBean parcelPriceRuleBean = null;
        for (ParcelPriceRuleBean rule : rules) {
            parcelPriceRuleBean = rule;
            if (weight <= rule.getWeight()) {
                break;
            }
        }
        return parcelPriceRuleBean;
    }

    /**
     * Per-step surcharge: extWeight times the step price. Same-province pricing uses the rule's
     * sameProvincePrice, or 1500 when that is null. Otherwise the rule's in- or out-of-province
     * price is used, or 1500 and 2000 without a rule; for example, 3 steps out of province at 2000
     * give 6000.
     */
    private Integer calcAddedWeightAmount(int extWeight, AddedWeightPriceRuleBean addedWeightRule, boolean sameProvince,
                                          Integer priceCategory) {
        if (extWeight == 0) {
            return 0;
        } else {
            int addWeightAmount;
            int addWeightInProvAmount;
            int addWeightOutProvAmount;
            if (addedWeightRule != null) {
                addWeightInProvAmount = addedWeightRule.getInProvincePrice();
                addWeightOutProvAmount = addedWeightRule.getOutProvincePrice();
            } else {
                addWeightInProvAmount = 1500;
                addWeightOutProvAmount = 2000;
            }
            if (RateConstants.DEFAULT_LOW.equals(priceCategory)) {
                if (addedWeightRule.getSameProvincePrice() == null) {
                    addWeightAmount = extWeight * 1500;
                } else {
                    addWeightAmount = extWeight * addedWeightRule.getSameProvincePrice();
                }
            } else {
                if (sameProvince) {
                    addWeightAmount = extWeight * addWeightInProvAmount;
                } else {
                    addWeightAmount = extWeight * addWeightOutProvAmount;
                }
            }
            return addWeightAmount;
        }
    }

    /**
     * A null or zero sum returns null. Otherwise it throws code 9 when the sum exceeds the bound
     * of the column in use, or returns the first rule in list order whose column value is at least
     * the sum.
     */
    private ParcelPriceRuleBean findRuleByLwh(Integer lwh, ParcelPriceRule priceRule, boolean sameProvince, Integer priceCategory) throws RateCaculatorException {
        if (lwh == null || Integer.valueOf(0).equals(lwh)) {
            return null;
        }
        List<ParcelPriceRuleBean> rules = priceRule.getRules();
        ParcelPriceRuleBean lastPriceRule = priceRule.getLastPriceRule();
        ParcelPriceRuleBean firstPriceRule = priceRule.getFirstPriceRule();
        ParcelPriceRuleBean parcelPriceRuleBean = null;
        // Whether in/out size columns exist is decided from the first rule only.
        if (firstPriceRule.getInProvinceLwh() == null
                && firstPriceRule.getOutProvinceLwh() == null) {
            // 无省内外长宽高
            if (lwh > lastPriceRule.getLwh()) {
                throw new RateCaculatorException(9, "Length Width Height Beyond the scope");
            }
            for (ParcelPriceRuleBean rule : rules) {
                parcelPriceRuleBean = rule;
                if (lwh <= rule.getLwh()) {
                    break;
                }
            }
        } else {
            if (sameProvince) {
                if (lwh > resolveInProvinceLwh(lastPriceRule, rules)) {
                    throw new RateCaculatorException(9, "Length Width Height Beyond the scope");
                }
                for (ParcelPriceRuleBean rule : rules) {
                    parcelPriceRuleBean = rule;
                    if (lwh <= rule.getInProvinceLwh()) {
                        break;
                    }
                }
            } else {
                if (lwh > resolveOutProvinceLwh(lastPriceRule, rules)) {
                    throw new RateCaculatorException(9, "Length Width Height Beyond the scope");
                }
                for (ParcelPriceRuleBean rule : rules) {
                    parcelPriceRuleBean = rule;
                    if (lwh <= rule.getOutProvinceLwh()) {
                        break;
                    }
                }
            }

            // For same-province pricing the in/out scan above still runs and can throw. The
            // same-province column is then scanned, and its match replaces the earlier one.
            if (RateConstants.DEFAULT_LOW.equals(priceCategory)) {
                if (lwh > resolveSameProvinceLwh(lastPriceRule, rules)) {
                    throw new RateCaculatorException(9, "Length Width Height Beyond the scope");
                }
                for (ParcelPriceRuleBean rule : rules) {
                    parcelPriceRuleBean = rule;
                    if (lwh <= rule.getSameProvinceLwh()) {
                        break;
                    }
                }
            }
        }
        return parcelPriceRuleBean;
    }

    /**
     * Picks the tier's price column: the same-province price for DEFAULT_LOW, otherwise the in- or
     * out-of-province price by the flag.
     */
    private int getBasePrice(ParcelPriceRuleBean parcelPriceRuleBean, boolean sameProvince, Integer priceCategory) {
        int price;
        if (RateConstants.DEFAULT_LOW.equals(priceCategory)) {
            price = parcelPriceRuleBean.getSameProvincePrice();
        } else {
            if (sameProvince) {
                price = parcelPriceRuleBean.getInProvincePrice();
            } else {
                price = parcelPriceRuleBean.getOutProvincePrice();
            }
        }
        return price;
    }

    /**
     * Charges a flat 5000 when the destination is upcountry and neither the request nor the rule
     * excludes it. The fee is waived when the postal code entry is marked not charged or
     * isInThreeSouthProvinces holds; otherwise the result is 0.
     */
    private int calcUpcountryFee(Boolean exclude, ParcelPriceRule priceRule, UpcountryInfo upcountryInfo) {
        int upcountryAmount = 0;
        if (!Boolean.TRUE.equals(exclude) && !Boolean.TRUE.equals(priceRule.getExcludeUpcountry()) && Boolean.TRUE.equals(upcountryInfo.getUpcountry())) {
            if (!upcountryInfo.getUpcountryPostalCode().isCharge()) {
                return upcountryAmount;
            }
            // 南部三省不加费
            if (isInThreeSouthProvinces()) {
                return upcountryAmount;
            }
            upcountryAmount = 5000;
        }
        return upcountryAmount;
    }

    /**
     * Same lookup as resolveSameProvinceLwh, on the in-province size column, throwing code 27 when
     * no bound is found.
     */
    private int resolveInProvinceLwh(ParcelPriceRuleBean lastPriceRule, List<ParcelPriceRuleBean> rules) {
        Integer inProvinceLwh = null;
        if (lastPriceRule != null && lastPriceRule.getInProvinceLwh() != null) {
            inProvinceLwh = lastPriceRule.getInProvinceLwh();
        } else {
            for (ParcelPriceRuleBean rule : rules) {
                Integer currProvinceLwh = rule.getInProvinceLwh();
                if (currProvinceLwh != null) {
                    inProvinceLwh = currProvinceLwh;
                } else {
                    break;
                }
            }
            if (inProvinceLwh == null) {
                throw new RateCaculatorException(27, "InProvinceLwh Beyond the scope");
            }
        }
        return inProvinceLwh;
    }


}
