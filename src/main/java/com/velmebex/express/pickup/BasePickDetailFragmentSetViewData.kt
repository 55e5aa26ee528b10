/*
 * Picks a qualifying contact record for a pickup task off the caller's thread, then shows, starts
 * or hides the contact countdown view from it.
 */
package com.velmebex.express.pickup

import android.view.View
import com.velmebex.express.configuration.data.ContactItem
import com.velmebex.express.core.flashAppDatabase
import com.velmebex.express.courier.R
import com.velmebex.express.task.data.PickupData
import com.velmebex.express.util.DateTimeUtils
import com.velmebex.widget.countdown.ContactCountDownView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun BasePickDetailFragment.refreshContactCountdown(thisApply: PickupData, pickupData: PickupData) {
    withContext(Dispatchers.Default) {
        // Today's millisecond value is divided by 1000, so the query receives seconds.
        var resp = flashAppDatabase.flashContactsDao().queryItemsByTicketId(DateTimeUtils.getTodayMilles() / 1000, thisApply.id)
        //已完成的task，只保留完成时间之前联系记录
        if (thisApply.state == PickupData.STATE_FINISH) {
            val temp = mutableListOf<ContactItem>()
            resp.forEach { item ->
                if (item.start_time < pickupData.finished_at) {
                    temp.add(item)
                }
            }
            resp = temp
        }
        resp.firstOrNull()?.run {
            // Only the first record is checked. Duration 0 with diabolo_duration 12 qualifies, but
            // duration 5 with diabolo_duration 20 does not, because the second branch needs a
            // duration of exactly 0.
            if (this.duration >= 6 || (this.duration == 0L && this.diabolo_duration >= 10)) this else null
        }
    }.let {
        // This runs after withContext returns to the caller's context. A finished task with no
        // qualifying record hides the countdown.
        if (thisApply.state == PickupData.STATE_FINISH && it?.start_time == null) {
            requireView().findViewById<ContactCountDownView>(R.id.pickupContactCountdown).stopCountDown()
            requireView().findViewById<ContactCountDownView>(R.id.pickupContactCountdown).visibility = View.GONE
        } else requireView().findViewById<ContactCountDownView>(R.id.pickupContactCountdown).startCountDown(System.currentTimeMillis(), thisApply.communicationTimeoutAt!!, it?.start_time)
    }
}
