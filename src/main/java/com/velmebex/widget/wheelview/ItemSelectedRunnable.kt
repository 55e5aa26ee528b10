/*
 * Passes the wheel's current item to its listener, if one is set.
 */
package com.velmebex.widget.wheelview

/**
 * 选中监听任务
 */
internal class ItemSelectedRunnable(val loopView: WheelView) : Runnable {
    override fun run() {
        loopView.onItemSelectedListener?.onItemSelected(loopView.currentItem)
    }
}
