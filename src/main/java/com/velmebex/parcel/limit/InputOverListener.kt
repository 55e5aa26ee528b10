/*
 * Callback for when the weight or size input goes over its limit.
 */
package com.velmebex.parcel.limit

interface InputOverListener {

    fun weightInputOver()
    fun sizeInputOver()
}
