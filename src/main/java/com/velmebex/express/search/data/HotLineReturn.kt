/*
 * Pairs optional manager details with an optional list of support entries.
 */
package com.velmebex.express.search.data

import java.util.ArrayList

data class HotLineReturn(
    val manager_info: ManagerInfo?,
    val ops_infos: ArrayList<SupportInfo>?
)
