/*
 * Turns a parcel's summed length, width and height into a chargeable weight using one grade's
 * ParcelPriceRule. A rule has either one plain size limit per row or separate in-province and
 * out-of-province limits; the first row decides which. Sizes within the table take the first row
 * whose limit covers them. Larger sizes take the top row's weight plus 1000 per added step, and
 * lookups outside the accepted range throw RateCaculatorException.
 */
package com.velmebex.pricing;

import com.velmebex.rate.bean.ParcelPriceRule;
import com.velmebex.rate.bean.ParcelPriceRuleBean;
import com.velmebex.rate.exception.RateCaculatorException;

import java.util.List;

/**
 * 包裹价格计算器
 */
class ParcelPriceCalculator {

    /**
     * 包裹长度
     */
    private int length;
    /**
     * 包裹宽度
     */
    private int width;
    /**
     * 包裹高度
     */
    private int height;

    /**
     * 对应的价格规则
     */
    private ParcelPriceRule rule;

    /**
     * Unboxed whenever the size is non-zero, when it is passed to findPriceRuleBean, so a null
     * value fails with a NullPointerException.
     */
    private Boolean inProvince;

    public ParcelPriceCalculator(int length, int width, int height, ParcelPriceRule rule, Boolean inProvince) {
        this.length = length;
        this.width = width;
        this.height = height;
        this.rule = rule;
        this.inProvince = inProvince;
    }

    /**
     * 计算重量
     *
     * @return
     */
    int calcTotalWeight() {
        return calcWeight(length, width, height, rule, inProvince);
    }


    /**
     * 按照规则计算买家的包裹重量
     *
     * @param length         长
     * @param width          宽
     * @param height         高
     * @param rule           包裹费率规格
     * @param inProvince 是否省内
     * @return
     */
    private int calcWeight(int length, int width, int height, ParcelPriceRule rule, Boolean inProvince) {
        int lwh = length + width + height;
        // A zero total returns weight 0 without reading the rule.
        if (Integer.valueOf(0).equals(lwh)) {
            return 0;
        }
        ParcelPriceRuleBean lastRule = rule.getLastPriceRule();

        int beyondLwh = 0;
        ParcelPriceRuleBean firstPriceRule = rule.getFirstPriceRule();
        // If the first row has no province limits, the last row's plain size is the overflow
        // threshold. Otherwise the threshold is a province limit taken from the last row, or from
        // the leading run of rows that set one.
        if (firstPriceRule.getInProvinceLwh() == null && firstPriceRule.getOutProvinceLwh() == null) {
            beyondLwh = lastRule.getLwh();
        } else {
            // true goes through outProvinceLimit, which reads getInProvinceLwh; false goes through
            // inProvinceLimit, which reads getOutProvinceLwh.
            if (inProvince) {
                beyondLwh = outProvinceLimit(lastRule, rule.getRules());
            } else {
                beyondLwh = inProvinceLimit(lastRule, rule.getRules());
            }

        }

        //超过一定尺寸就不规则计算费用
        int price = 0;
        if (lwh > beyondLwh) {
            int beyondNum = lwh - beyondLwh;
            // Example: threshold 150, size 175 and lwhRenew 10 give 25 / 10 = 2.5, rounded up to 3
            // steps, so the threshold row's weight plus 3000.
            int addedPriceCount = (int) Math.ceil(beyondNum / Float.valueOf(String.valueOf(rule.getAddedWeightRule().getLwhRenew())));
            // The lookup uses the threshold itself, which equals the limit that findPriceRuleBean
            // checks, so this call stays in range.
            ParcelPriceRuleBean priceRule = findPriceRuleBean(Integer.valueOf(beyondLwh), rule, inProvince);
            price = priceRule.getWeight() + addedPriceCount * 1000;
        } else {
            ParcelPriceRuleBean priceRule = findPriceRuleBean(Integer.valueOf(lwh), rule, inProvince);
            price = priceRule.getWeight();
        }

        return price;
    }

    /**
     * Returns the last row's in-province limit if it has one. Otherwise it scans from the first
     * row, keeps the latest non-null value and stops at the first row without one. If no value is
     * found, it fails with code 27.
     */
    private int outProvinceLimit(ParcelPriceRuleBean last, List<ParcelPriceRuleBean> rules) {
        if (last != null && last.getInProvinceLwh() != null) {
            return last.getInProvinceLwh();
        }

        Integer inProvinceLwh = null;
        for (ParcelPriceRuleBean priceRuleBean : rules) {
            Integer curInProvinceLwh = priceRuleBean.getInProvinceLwh();
            if (curInProvinceLwh != null) {
                inProvinceLwh = curInProvinceLwh;
            } else {
                break;
            }
        }

        if (inProvinceLwh == null) {
            throw new RateCaculatorException(27, "InProvinceLwh Beyond the scope");
        }

        return inProvinceLwh;
    }

    /**
     * Follows the same rule as outProvinceLimit, but reads the out-of-province limits.
     */
    private int inProvinceLimit(ParcelPriceRuleBean last, List<ParcelPriceRuleBean> rules) {
        if (last != null && last.getOutProvinceLwh() != null) {
            return last.getOutProvinceLwh();
        }

        Integer outProvinceLwh = null;
        for (ParcelPriceRuleBean priceRuleBean : rules) {
            Integer curOutProvinceLwh = priceRuleBean.getOutProvinceLwh();
            if (curOutProvinceLwh != null) {
                outProvinceLwh = curOutProvinceLwh;
            } else {
                break;
            }
        }

        if (outProvinceLwh == null) {
            throw new RateCaculatorException(27, "OutProvinceLwh Beyond the scope");
        }

        return outProvinceLwh;
    }


    /**
     * 排除最大尺寸，找到最适合的计费重量
     *
     * @param lwh
     * @param rule
     * @param inProvince 是否省内
     * @return
     */
    private ParcelPriceRuleBean findPriceRuleBean(Integer lwh, ParcelPriceRule rule, boolean inProvince) throws RateCaculatorException {
        // A null or zero size returns no row instead of throwing.
        if (lwh == null || Integer.valueOf(0).equals(lwh)) {
            return null;
        }
        List<ParcelPriceRuleBean> rules = rule.getRules();
        ParcelPriceRuleBean result = null;
        ParcelPriceRuleBean last = rule.getLastPriceRule();

        ParcelPriceRuleBean firstPriceRule = rule.getFirstPriceRule();
        if (firstPriceRule.getInProvinceLwh() == null && firstPriceRule.getOutProvinceLwh() == null) {

            // Sizes above the top limit fail with code 9. Otherwise the first row whose limit is
            // at least the size is returned, so a size equal to a row's limit stays in that row.
            if (lwh > last.getLwh()) {
                throw new RateCaculatorException(9, "Length Width Height Beyond the scope");
            }

            for (ParcelPriceRuleBean priceRuleBean : rules) {
                result = priceRuleBean;
                int curLwh = priceRuleBean.getLwh();
                if (lwh <= curLwh) {
                    break;
                }
            }

            return result;
        } else {
            if (inProvince) {
                if (lwh > outProvinceLimit(last, rules)) {
                    throw new RateCaculatorException(9, "Length Width Height Beyond the scope");
                }

                for (ParcelPriceRuleBean priceRuleBean : rules) {
                    result = priceRuleBean;
                    // Province limits are unboxed here, so a row with a null limit reached before
                    // the match throws a NullPointerException.
                    int curLwh = priceRuleBean.getInProvinceLwh();
                    if (lwh <= curLwh) {
                        break;
                    }
                }

                return result;

            } else {
                if (lwh > inProvinceLimit(last, rules)) {
                    throw new RateCaculatorException(9, "Length Width Height Beyond the scope");
                }

                for (ParcelPriceRuleBean priceRuleBean : rules) {
                    result = priceRuleBean;
                    int curLwh = priceRuleBean.getOutProvinceLwh();
                    if (lwh <= curLwh) {
                        break;
                    }
                }

                return result;
            }
        }

    }

}
