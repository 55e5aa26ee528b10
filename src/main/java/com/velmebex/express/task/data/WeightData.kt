/*
 * Holds a weight, three optional dimensions, a call duration and a size id, and implements
 * Serializable. getSize sums the dimensions. equals and hashCode are written by hand and use the
 * same five fields.
 */
package com.velmebex.express.task.data

import java.io.Serializable

data class WeightData(var weight: Int, var height: Int?, var width: Int?, var length: Int?, var call_duration: Long = 0, var size_id: Int? = null) : Serializable {

    /**
     * Adds height, length and width, counting a null dimension as 0. For example, 10, null and 20
     * give 30.
     */
    fun getSize(): Int {
        return (height?.toInt() ?: 0) + (length?.toInt() ?: 0) + (width?.toInt() ?: 0)
    }

    // size_id is not part of equality
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as WeightData

        if (weight != other.weight) return false
        if (height != other.height) return false
        if (width != other.width) return false
        if (length != other.length) return false
        return call_duration == other.call_duration
    }

    /**
     * Hashes exactly the fields that equals compares, with a null dimension taken as 0, so equal
     * objects get equal hashes.
     */
    override fun hashCode(): Int {
        var result = weight
        result = 31 * result + (height ?: 0)
        result = 31 * result + (width ?: 0)
        result = 31 * result + (length ?: 0)
        result = 31 * result + call_duration.hashCode()
        return result
    }
}
