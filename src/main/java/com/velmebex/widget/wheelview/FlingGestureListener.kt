/*
 * Passes each fling's vertical velocity to the wheel's scrollBy and returns true to mark the fling
 * as handled.
 */
package com.velmebex.widget.wheelview

import android.view.GestureDetector
import android.view.MotionEvent

/**
 * 手势监听器
 */
internal class FlingGestureListener(val loopView: WheelView)
    : GestureDetector.SimpleOnGestureListener() {

    override fun onFling(
            e1: MotionEvent,
            e2: MotionEvent,
            velocityX: Float,
            velocityY: Float): Boolean {
        loopView.scrollBy(velocityY)
        return true
    }
}
