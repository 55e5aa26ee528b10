/*
 * Pairs a colleague's numeric id with a display name.
 */
package com.velmebex.express.task.data

data class ColleagueData(
        val id: Int,
        val name: String
)
