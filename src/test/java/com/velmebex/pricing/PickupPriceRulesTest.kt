package com.velmebex.pricing

import com.velmebex.rate.exception.RateCaculatorException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** The offline price rules the pickup fill form rests on: the COD fee of RateCalculator. */
class PickupPriceRulesTest {
    private val rates = RateCalculator()

    @Test
    fun codFeeIsPerMilleOfTheAmountButNotBelowTheMinimum() {
        // 3 per mille of 1,000,000 is 3,000; of 100,000 it is 300, lifted to the minimum 1,000
        assertEquals(3000, rates.calcCodPoundageAmount(1_000_000, 2, null, 3, 1000))
        assertEquals(1000, rates.calcCodPoundageAmount(100_000, 2, null, 3, 1000))
        // a rate from 10,000 up is read as 10,000 + per-ten-thousand: 10,030 -> 30/10,000
        assertEquals(3000, rates.calcCodPoundageAmount(1_000_000, 2, null, 10_030, 0))
    }

    @Test
    fun uniformCodFeeIsTheUniformAmount() {
        assertEquals(2500, rates.calcCodPoundageAmount(1_000_000, CodFeeCalculator.UNIFORM_COD_TYPE, 2500, null, null))
    }

    @Test
    fun negativeCodAmountIsRefusedWithItsCode() {
        val e = assertThrows(RateCaculatorException::class.java) {
            rates.calcCodPoundageAmount(-1, 2, null, 3, 1000)
        }
        assertEquals(14, e.code)
    }
}
