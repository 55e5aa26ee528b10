/*
 * Wraps a single integer status value in a data class.
 */
package com.velmebex.express.task.data

data class FlashPayAvailableData (
    val status:Int,
)
