/*
 * Result of getRealNumber, in which toCall is mutable and defaults to false.
 */
package com.velmebex.express.dial

data class RealNumberData(
    val rnumber   : String?,
    val fnumber   : String,
    var toCall    : Boolean = false
)
