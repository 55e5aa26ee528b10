/*
 * Holds a staff id, a count and a list of PracleInfoData entries.
 */
package com.velmebex.express.mock.data

import java.util.ArrayList

data class KaReturnData(
    val staff_info_id: String?,
    val count: Int,
    val results: ArrayList<PracleInfoData>
)
