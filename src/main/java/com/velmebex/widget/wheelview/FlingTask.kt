/*
 * Runs a fling on the wheel as a repeated timer task. Each run moves totalScrollY by a step taken
 * from a slowing speed and asks for a redraw. When the speed runs out, the task cancels itself and
 * hands over to a smooth scroll.
 */
package com.velmebex.widget.wheelview

import java.util.TimerTask

/**
 * 惯性滚动任务
 */
internal class FlingTask(
        val loopView: WheelView,
        val velocityY: Float) : TimerTask() {
    var a = Int.MAX_VALUE.toFloat()

    override fun run() {
        // The speed a starts at a marker value and is set on the first run, capped at ±2000, e.g.
        // 5000 becomes 2000.
        if (a == Int.MAX_VALUE.toFloat()) {
            if (Math.abs(velocityY) > 2000f) {
                a = if (velocityY > 0) {
                    2000f
                } else {
                    -2000f
                }
            } else {
                a = velocityY
            }
        }
        if (Math.abs(a) >= 0.0f && Math.abs(a) <= 20f) {
            loopView.cancelFuture()
            loopView.messageHandler.sendEmptyMessage(MessageHandler.WHAT_SMOOTH_SCROLL)
            return
        }
        // Each run moves by a hundredth of the speed: 2000 moves 20 px, then a drops by 20, so a
        // full-speed fling lasts about 100 runs.
        val i = (a * 10f / 1000f).toInt()
        loopView.totalScrollY = loopView.totalScrollY - i
        if (!loopView.isLoop) {
            val itemHeight: Float = loopView.itemHeight
            var top: Float = -loopView.initPosition * itemHeight
            var bottom: Float = (loopView.itemsCount - 1 - loopView.initPosition) * itemHeight
            if (loopView.totalScrollY - itemHeight * 0.25 < top) {
                top = loopView.totalScrollY + i
            } else if (loopView.totalScrollY + itemHeight * 0.25 > bottom) {
                bottom = loopView.totalScrollY + i
            }
            // Past a limit the position is clamped and a is set to ±40. The slowdown below cuts
            // that to 20, so the next run ends the fling.
            if (loopView.totalScrollY <= top) {
                a = 40f
                loopView.totalScrollY = top.toInt().toFloat()
            } else if (loopView.totalScrollY >= bottom) {
                loopView.totalScrollY = bottom.toInt().toFloat()
                a = -40f
            }
        }
        if (a < 0.0f) {
            a += 20f
        } else {
            a -= 20f
        }
        loopView.messageHandler.sendEmptyMessage(MessageHandler.WHAT_INVALIDATE_LOOP_VIEW)
    }

}
