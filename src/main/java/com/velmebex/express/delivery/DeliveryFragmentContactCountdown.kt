/*
 * Finds, off the main thread, the start time of today's first qualifying call for a parcel number.
 * It then shows the fragment's contact countdown view and runs it from now toward the delivery's
 * communication timeout, or hides it when a state 1 delivery has no qualifying call.
 */
package com.velmebex.express.delivery

import android.view.View

import com.velmebex.core.resources.R
import com.velmebex.express.helper.DeliveryHelper
import com.velmebex.express.task.data.DeliveryData
import com.velmebex.express.util.DateTimeUtils
import com.velmebex.widget.countdown.ContactCountDownView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 更新联系倒计时看板
internal suspend fun DeliveryFragment.updateContactCountdown(deliveryData: DeliveryData, pno: String, lastDelivery: DeliveryData) {
    // 查找今天开始的第一条记录，通话时长不达标时视为没有
    val lastDiabloTime = withContext(Dispatchers.Default) {
        // A record qualifies if it lasted at least 6 units, or 0 with diabolo_duration at least
        // 10. So 0 and 12 qualifies, but 5 and 20 does not.
        DeliveryHelper.deliveryService.queryItemsByPno(pno).let {
            if (deliveryData.state == 1) {
                // 状态为1时只取任务完成之前的记录
                it.filter { item -> item.start_time < lastDelivery.finished_at }
            } else {
                it
            }
        }.find { item ->
            item.start_time > DateTimeUtils.getTodayMilles() / 1000
        }?.takeIf { item ->
            item.duration >= 6 || (item.duration == 0L && item.diabolo_duration >= 10)
        }?.start_time
    }
    view?.findViewById<ContactCountDownView>(R.id.deliveryContactCountdown)?.apply {
        visibility = View.VISIBLE
        // In every other case the countdown runs, and the call time passed in may be null.
        if (deliveryData.state == 1 && lastDiabloTime == null) {
            stopCountDown()
            visibility = View.GONE
        } else {
            startCountDown(System.currentTimeMillis(), deliveryData.getCommunicationTimeoutAt()!!, lastDiabloTime)
        }
    }
}
