/*
 * Groups two boolean flags, a cod_amount and an integer settlement category.
 */
package com.velmebex.express.mock.data

data class MockReqData(
    val handover_thailandpost_enabled: Boolean,
    val same_province: Boolean,
    val cod_amount: Long,
    val settlement_category: Int

)
