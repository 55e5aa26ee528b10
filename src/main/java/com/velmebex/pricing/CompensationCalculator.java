/*
 * Computes a compensation amount in whole units from a parcel amount and a rate. The constructor
 * checks both inputs, and calc() does the arithmetic in BigDecimal.
 */
package com.velmebex.pricing;

import com.velmebex.rate.exception.RateCaculatorException;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 保价计算器。
 */
public class CompensationCalculator {
	public static final Integer PERCENT_BASE = 100;

	private Integer parcelAmount;

	private Integer compensationRate;

	/**
	 * @param parcelAmount     运单报价金额
	 * @param compensationRate 费率
	 */
	public CompensationCalculator(Integer parcelAmount, Integer compensationRate) {
		// A null or non-positive amount fails with code 30. The rate must lie in 0..1000
		// inclusive, or it fails with code 29.
		if (parcelAmount == null || parcelAmount <= 0) {
			throw new RateCaculatorException(30, "parcelAmount the scope");
		}
		if (compensationRate == null || compensationRate < 0 || compensationRate > 1000) {
			throw new RateCaculatorException(29, "compensationRate Beyond the scope");
		}
		this.parcelAmount = parcelAmount;
		this.compensationRate = compensationRate;
	}

	/**
	 * 给当前运单计算保价金额。
	 */
	int calc() {
		// A rate of exactly 100 is one tenth of the amount, rounded half-up, as the formula gives.
		if (PERCENT_BASE.equals(compensationRate)) {
			return new BigDecimal(parcelAmount.intValue()).divide(new BigDecimal(10))
					.setScale(0, RoundingMode.HALF_UP).intValue();
		} else {
			// The value is amount/100 × rate/1000, rounded half-up to two places, then ×100.
			// Amount 12345 with rate 5 gives 0.61725, then 0.62, then 62. Dividing by 10, 100 or
			// 1000 always terminates, so divide without a scale does not throw.
			BigDecimal rate = new BigDecimal(parcelAmount.intValue()).divide(new BigDecimal(100))
					.multiply(new BigDecimal(compensationRate.intValue())).divide(new BigDecimal(1000))
					.setScale(2, RoundingMode.HALF_UP).multiply(new BigDecimal(100));
			return rate.intValue();
		}
	}
}
