/*
 * Holds a mutable list of PromoteContent items with a factor string.
 */
package com.velmebex.express.task.data

data class PromoteData(
        val content_list: MutableList<PromoteContent>,
        val factor: String
)
