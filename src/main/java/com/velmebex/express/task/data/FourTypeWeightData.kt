/*
 * Mutable measurements that may be null, plus a call duration.
 */
package com.velmebex.express.task.data

data class FourTypeWeightData(
    var weight:Int?,
    var height:Int?,
    var width:Int?,
    var length:Int?,
    var call_duration:Long = 0L,
){
    /**
     * Weight is left out and null sides count as zero, so height 3, null length and width 4 give
     * 7.
     */
    public fun getSize() = (height?.toInt() ?: 0) + (length?.toInt() ?: 0) + (width?.toInt() ?: 0)
}
