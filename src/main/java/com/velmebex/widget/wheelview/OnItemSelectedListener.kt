/*
 * Callback that receives the index of the newly selected wheel item.
 */
package com.velmebex.widget.wheelview

/**
 * 选中监听器
 */
interface OnItemSelectedListener {
    fun onItemSelected(index: Int)
}
