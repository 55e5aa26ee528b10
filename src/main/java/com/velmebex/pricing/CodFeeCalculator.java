/*
 * Computes a cash-on-delivery fee in integer units. The fee is either a fixed uniform amount or a
 * commission on the collected amount, raised to a minimum. The constructor checks the inputs for
 * the chosen mode and throws RateCaculatorException with a numeric code. A built instance
 * therefore holds every field that calc reads, and calc does no further checks.
 */
package com.velmebex.pricing;

import com.velmebex.rate.exception.RateCaculatorException;

import java.math.BigDecimal;

public class CodFeeCalculator {
    /**
     * 统一价格类型
     */
    public static final Integer UNIFORM_COD_TYPE = 1;

    /**
     * 货到付款金额
     */
    private Integer codAmount;
    /**
     * 货到付款类型：统一价格、佣金
     */
    private Integer codType;

    /**
     * 货到付款统一价格
     */
    private Integer codUniformAmount;

    /**
     * 货币付款千分率：如3代表千分之三
     */
    private Integer codPoundageRate;

    /**
     * 货到付款手续费最低值
     */
    private Integer codPoundageMinimum;

    public CodFeeCalculator(
            Integer codAmount,
            Integer codType,
            Integer codUniformAmount,
            Integer codPoundageRate,
            Integer codPoundageMinimum
    ) {
        this.codAmount = codAmount;
        this.codType = codType;
        this.codUniformAmount = codUniformAmount;
        this.codPoundageRate = codPoundageRate;
        this.codPoundageMinimum = codPoundageMinimum;
        // Only a codType equal to 1 selects uniform mode. Any other value, including null, takes
        // the commission branch, which needs a rate and a minimum instead.
        if (UNIFORM_COD_TYPE.equals(codType)) {
            if (codAmount == null || this.codUniformAmount == null) {
                throw new RateCaculatorException(13, "cod params not enough");
            }

            if (codAmount < 0) {
                throw new RateCaculatorException(14, "codAmount not less than 0");
            }

            if (this.codUniformAmount < 0) {
                throw new RateCaculatorException(18, "codUniformAmount not less than 0");
            }

        } else {
            if (codAmount == null
                    || this.codPoundageRate == null
                    || this.codPoundageMinimum == null) {
                throw new RateCaculatorException(13, "cod params not enough");
            }

            if (codAmount < 0) {
                throw new RateCaculatorException(14, "codAmount not less than 0");
            }

            if (this.codPoundageRate < 0) {
                throw new RateCaculatorException(15, "codPoundageRate not less than 0");
            }

            if (this.codPoundageMinimum < 0) {
                throw new RateCaculatorException(16, "codPoundageMinimum not less than 0");
            }

        }

    }

    /**
     * 计算 cod 价格
     *
     * @return
     */
    int calc() {
        // Uniform mode ignores codAmount here, although the constructor required it to be present
        // and non-negative.
        if (UNIFORM_COD_TYPE.equals(codType)) {
            return codUniformAmount;
        }

        /**
         * 公式：费率不低于基准费率时为 金额*(费率 - 基准费率) / 基准费率，否则为 金额*费率 / 千分基数
         */
        Integer codAmount;
        // A rate at or above RateConstants.TEN_THOUSAND uses only its part above that constant,
        // divided by the constant. Smaller rates are divided by RateConstants.DEFAULT_THOUSAND.
        // intValue then drops any fractional part of the quotient.
        if (codPoundageRate >= RateConstants.TEN_THOUSAND) {
            codAmount = new BigDecimal(this.codAmount).multiply(new BigDecimal(codPoundageRate - RateConstants.TEN_THOUSAND)).divide(new BigDecimal(RateConstants.TEN_THOUSAND)).intValue();
        } else {
            codAmount = new BigDecimal(this.codAmount).multiply(new BigDecimal(codPoundageRate)).divide(new BigDecimal(RateConstants.DEFAULT_THOUSAND)).intValue();
        }

        // Example: a computed fee of 40 with codPoundageMinimum 100 returns 100.
        if (codAmount < codPoundageMinimum) {
            codAmount = codPoundageMinimum;
        }
        return codAmount;
    }
}
