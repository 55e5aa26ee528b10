/*
 * Picks a freight insurance tier from a fixed six-row table. The tier is chosen by package weight,
 * by length+width+height, or by whichever of the two costs more. The constructor only stores its
 * inputs; calc does all validation and throws RateCaculatorException with a numeric code for
 * missing or out-of-range values. The table is static and shared by every instance, and it is only
 * read after class initialisation.
 */
package com.velmebex.pricing;

import com.velmebex.rate.bean.FreightInsureBean;
import com.velmebex.rate.exception.RateCaculatorException;

import java.util.ArrayList;
import java.util.List;

/**
 * 运费保险费用
 */
public class FreightInsureCalculator {

    /**
     * Every column rises from one row to the next. Both lookups return the first row whose maximum
     * covers the value, so a row added out of order would assign the wrong tier.
     */
    private static List<FreightInsureBean> FREIGHT_INSURE_BEANS = new ArrayList<>();
    /**
     * The last and widest row; its maximums set the upper bound for accepted weights and sizes.
     */
    private static FreightInsureBean MAX_FREIGHT_INSURE_BEAN;

    static {
        FREIGHT_INSURE_BEANS.add(new FreightInsureBean(300, 0, 3000, 0, 60, 4500));
        FREIGHT_INSURE_BEANS.add(new FreightInsureBean(500, 3000, 5000, 60, 80, 5500));
        FREIGHT_INSURE_BEANS.add(new FreightInsureBean(1000, 5000, 10000, 80, 105, 12000));
        FREIGHT_INSURE_BEANS.add(new FreightInsureBean(2000, 10000, 20000, 105, 155, 27000));
        FREIGHT_INSURE_BEANS.add(new FreightInsureBean(3000, 20000, 30000, 155, 205, 42000));
        MAX_FREIGHT_INSURE_BEAN = new FreightInsureBean(6000, 30000, 50000, 205, 280, 71000);
        FREIGHT_INSURE_BEANS.add(MAX_FREIGHT_INSURE_BEAN);
    }

    /**
     * 计费类型： 1 重量为 2 Lwh体积
     */
    private Integer type;
    /**
     * 重量，单位：g
     */
    private Integer weight;
    /**
     * 长度，单位：cm
     */
    private Integer length;
    /**
     * 宽度，单位：cm
     */
    private Integer width;
    /**
     * 高度，单位：cm
     */
    private Integer height;

    public FreightInsureCalculator(
            Integer type,
            Integer weight,
            Integer length,
            Integer width,
            Integer height
    ) {
        this.type = type;
        this.weight = weight;
        this.length = length;
        this.width = width;
        this.height = height;
    }

    /**
     * 计算价格
     *
     * @return
     */
    public FreightInsureBean calc() {
        return chooseBean(type, weight, length, width, height);

    }

    /**
     * 选择计费api类型
     *
     * @param type
     * @param weight
     * @param length
     * @param width
     * @param height
     * @return
     */
    private FreightInsureBean chooseBean(Integer type, Integer weight, Integer length, Integer width, Integer height) {
        // RateConstants.DEFAULT_ONE prices by weight only and RateConstants.TWO by size only. Any
        // other type, including null, tries both.
        if (RateConstants.DEFAULT_ONE.equals(type)) {
            return findBeanByWeight(weight);
        } else if (RateConstants.TWO.equals(type)) {
            return findBeanByLwh(length, width, height);
        }else {
            FreightInsureBean weightInsureBean = null;
            if (weight != null && weight > 0) {
                weightInsureBean = findBeanByWeight(weight);
            }

            FreightInsureBean lwhInsureBean= null;
            // In mixed mode the three sides must be all null or all present. A negative sum fails
            // with code 8, while a zero sum only skips the size lookup.
            if(length ==null){
                if(width !=null ||  height!=null){
                    throw new RateCaculatorException(7, "Length Width Height should all is null");
                }
            }else{
                if(width == null ||  height==null){
                    throw new RateCaculatorException(7, "Length Width Height should all is not null");
                }else{
                    if((length + width+height)<0){
                        throw new RateCaculatorException(8, "Length Width Height not less than 0");
                    }
                }
            }

            if(length!=null && (length + width + height)>0){
                lwhInsureBean = findBeanByLwh(length, width, height);
            }

            // Example: weight 0 with all sides null leaves both candidates null and fails with
            // code 24.
            if (weightInsureBean == null && lwhInsureBean == null){
                throw new RateCaculatorException(24, "FreightInsure calc erro");
            }


            FreightInsureBean freightInsureBean = null;

            if (weightInsureBean != null) {
                if (lwhInsureBean == null) {
                    freightInsureBean = weightInsureBean;
                } else {
                    // The pricier tier wins, and a tie goes to the size-based tier.
                    if (weightInsureBean.getAmount() <= lwhInsureBean.getAmount()) {
                        freightInsureBean = lwhInsureBean;
                    } else {
                        freightInsureBean = weightInsureBean;
                    }
                }
            } else {
                freightInsureBean = lwhInsureBean;
            }

            return freightInsureBean;
        }
    }

    private FreightInsureBean findBeanByWeight(Integer weight) {
        // A null, zero, negative or over-maximum weight fails with code 22. Because the last row
        // covers every weight that passes, the loop below always breaks on some row.
        if (weight == null || weight <= 0 || weight > MAX_FREIGHT_INSURE_BEAN.getMaxWeight()) {
            throw new RateCaculatorException(22, "Weight Beyond the scope");
        }

        FreightInsureBean freightInsureBean = null;
        for (FreightInsureBean freightBean : FREIGHT_INSURE_BEANS) {
            freightInsureBean = freightBean;
            int maxWeight = freightBean.getMaxWeight();
            // A weight equal to a row's maximum stays in that row; one gram more moves it to the
            // next row.
            if (weight <= maxWeight) {
                break;
            }
        }
        return freightInsureBean;
    }

    private FreightInsureBean findBeanByLwh(Integer length, Integer width, Integer height) {
        if (length == null || width == null || height == null) {
            throw new RateCaculatorException(23, "Length Width Height not less than 0");
        }
        int lwh = length + width + height;
        // The sum of the sides must be positive and within the last row's maximum, or the call
        // fails with code 23. This also guarantees that the loop below finds a row.
        if (lwh <= 0 || lwh > MAX_FREIGHT_INSURE_BEAN.getMaxLwh()) {
            throw new RateCaculatorException(23, "Length Width Height Beyond the scope");
        }

        FreightInsureBean freightInsureBean = null;
        for (FreightInsureBean freightBean : FREIGHT_INSURE_BEANS) {
            freightInsureBean = freightBean;
            if (lwh <= freightBean.getMaxLwh()) {
                break;
            }
        }
        return freightInsureBean;
    }
}
