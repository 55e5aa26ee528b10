/*
 * One position a colleague holds: a numeric code plus its text.
 */
package com.velmebex.express.task.data

data class ColleaguePositionInfo(
    val position: Int,
    val position_text: String,
)
