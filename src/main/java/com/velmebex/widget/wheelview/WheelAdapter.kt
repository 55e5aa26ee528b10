/*
 * Supplies an item count, a lookup by index that may return null, and a lookup by item.
 */
package com.velmebex.widget.wheelview

interface WheelAdapter<T : Any> {
    val itemsCount: Int
    fun getItem(index: Int): T?
    fun indexOf(o: T): Int
}
