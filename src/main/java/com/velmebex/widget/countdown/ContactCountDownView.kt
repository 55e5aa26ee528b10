/*
 * Shows either a once-per-second countdown to a deadline or, when a call was made today, the time
 * of that call. startCountDown picks the mode. In countdown mode, each tick redraws the label and
 * posts a CountDownTask that re-enters updateCountDown with one second fewer, and pendingTask
 * holds the single pending tick. stopCountDown and detaching from the window remove that task,
 * which ends the chain. Deadlines are in seconds, while currentTime is in milliseconds.
 */
package com.velmebex.widget.countdown

import android.content.Context
import android.graphics.Paint
import android.text.format.DateUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import com.velmebex.express.courier.R
import com.velmebex.util.TimeFormatter
import kotlinx.android.synthetic.main.layout_contact_countdown.view.calledDate

class ContactCountDownView : ConstraintLayout {
    constructor(context: Context) : super(context) {
        init(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context, attrs)
    }

    /**
     * Holds the next tick's remaining seconds and the deadline, so the posted callback resumes the
     * chain with those values.
     */
    inner class CountDownTask(private var remainingSeconds: Long, private var deadline: Long) :
        Runnable {
        override fun run() {
            updateCountDown(remainingSeconds, deadline)
        }
    }

    private var pendingTask: Runnable? = null

    // Shows the remaining time and schedules the next tick one second later
    private fun updateCountDown(remainingSeconds: Long, deadline: Long) {
        // Cancelling first keeps only one tick chain alive, even when startCountDown is called
        // again while a countdown is running.
        stopCountDown()
        isEnabled = true
        if (remainingSeconds <= 0) {
            isSelected = false
            calledDate.text = "Time out"
        } else {
            // The view is selected when the deadline, converted to milliseconds, falls on a day
            // other than today.
            isSelected =
                !DateUtils.isToday(deadline * 1000L)
            val times = formatTime(remainingSeconds)
            calledDate.text = times.first + ":" + times.second + ":" + times.third
            calledDate.paintFlags = (calledDate.paintFlags or Paint.UNDERLINE_TEXT_FLAG)
            // For example, 90 seconds shows 00:01:30 and schedules the next run with 89. At 0 the
            // time-out branch posts nothing, so the chain stops.
            val countDown = CountDownTask(remainingSeconds - 1, deadline)
            pendingTask = countDown;
            postDelayed(countDown, 1000)
        }
    }

    fun init(context: Context, attrs: AttributeSet?) {
        LayoutInflater.from(context)
            .inflate(R.layout.layout_contact_countdown, this, true)
    }

    /**
     * Every countdown tick sets the underline flag and the called-time mode clears it; the
     * time-out branch leaves the flag as it was.
     */
    fun isUnderlineText(): Boolean {
        return (calledDate.paintFlags and Paint.UNDERLINE_TEXT_FLAG) != 0
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopCountDown()
    }

    fun startCountDown(currentTime: Long, deadline: Long, todayCalledTime: Long?) {
        // Null or zero means no call today. For example, a currentTime of 10_000_000 ms and a
        // deadline of 10_090 s leave 90 seconds.
        if (todayCalledTime == null || todayCalledTime == 0L) {
            updateCountDown(deadline - (currentTime / 1000), deadline)
        } else {
            stopCountDown()
            isSelected = false;
            isEnabled = false
            calledDate.text = TimeFormatter.getTodayHMTime(todayCalledTime)
            calledDate.paintFlags = (calledDate.paintFlags) and Paint.UNDERLINE_TEXT_FLAG.inv()
        }
    }

    fun stopCountDown() {
        pendingTask?.let { removeCallbacks(it) }
        pendingTask = null
    }

    /**
     * sec转hh:mm:ss
     */
    private fun formatTime(sec: Long): Triple<String, String, String> {
        // 小时算法
        val hourValue = Math.floor((sec / 60 / 60).toDouble()).toInt()
        // 分钟算法
        val minuteValue =
            Math.floor(((sec - 60 * 60 * hourValue) / 60).toDouble())
                .toInt()
        // 秒算法
        val secondValue = Math.floor(
            (sec - 60 * 60 * hourValue - minuteValue * 60).toDouble()
        ).toInt()
        // 返回结果
        return Triple(
            if (hourValue == 0) {
                "00"
            } else if (hourValue < 10) {
                "0$hourValue"
            } else {
                // Hours are not capped, so 100 or more print with three or more digits. For
                // example, 3725 seconds gives 1 h, 2 min and 5 s, which become "01", "02" and
                // "05".
                hourValue.toString()
            },
            if (minuteValue == 0) {
                "00"
            } else if (minuteValue < 10) {
                "0$minuteValue"
            } else {
                minuteValue.toString()
            },
            if (secondValue == 0) {
                "00"
            } else if (secondValue < 10) {
                "0$secondValue"
            } else {
                secondValue.toString()
            }
        )
    }
}
