/*
 * Colleague details with an optional mobile, a list of positions, a sorting group and sorting
 * codes.
 */
package com.velmebex.express.task.data

data class ColleagueDataPickup(
    val id: Int,
    val name: String,
    val mobile: String?, // 电话
    val sorting_group_id: String,
    val position_dtos: List<ColleaguePositionInfo>,
    val sorting_codes: List<String>,
)
