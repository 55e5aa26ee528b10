/*
 * Moves the wheel by a fixed pixel offset over repeated timer runs, then cancels itself and posts
 * the item-selected message. Each run takes a tenth of what remains and asks for a redraw.
 */
package com.velmebex.widget.wheelview

import java.util.TimerTask

/**
 * 滚动到目标任务
 */
internal class ScrollToItemTask(val loopView: WheelView, var offset: Int) : TimerTask() {
    var realTotalOffset = Int.MAX_VALUE//to avoid repeat assigning
    var realOffset = 0//every count offset

    override fun run() {
        if (realTotalOffset == Int.MAX_VALUE) {
            realTotalOffset = offset
        }
        //把要滚动的范围平均分成10份,分10次滚动完成
        realOffset = (realTotalOffset.toFloat() * 0.1f).toInt()
        // Small remainders would round to zero, so each run moves at least one pixel toward the
        // target, e.g. 7 remaining gives 0.7, which rounds to 0 and then becomes 1.
        if (realOffset == 0) {
            if (realTotalOffset < 0) {
                //-1
                realOffset = -1
            } else {
                realOffset = 1
            }
        }
        // Once one pixel or less remains, the target counts as reached.
        if (Math.abs(realTotalOffset) <= 1) {
            loopView.cancelFuture()
            loopView.messageHandler.sendEmptyMessage(MessageHandler.WHAT_ITEM_SELECTED)
        } else {
            loopView.totalScrollY = loopView.totalScrollY + realOffset
            //非循环模式下越界时回退本次偏移并停止滚动
            if (!loopView.isLoop) {
                val initPosition: Float = -loopView.initPosition * loopView.itemHeight
                val itemsCount: Float = (loopView.itemsCount - 1 - loopView.initPosition) * loopView.itemHeight
                if (loopView.totalScrollY <= initPosition || loopView.totalScrollY >= itemsCount) {
                    loopView.totalScrollY = loopView.totalScrollY - realOffset
                    loopView.cancelFuture()
                    loopView.messageHandler.sendEmptyMessage(MessageHandler.WHAT_ITEM_SELECTED)
                    return
                }
            }
            loopView.messageHandler.sendEmptyMessage(MessageHandler.WHAT_INVALIDATE_LOOP_VIEW)
            // E.g. an offset of 35 moves 3 on the first run and leaves 32 for the next.
            realTotalOffset -= realOffset
        }
    }

}
