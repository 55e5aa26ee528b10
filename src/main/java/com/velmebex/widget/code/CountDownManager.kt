package com.velmebex.widget.code

/**
 * This is a process-wide singleton, so at most one SmsCountDownTimer is held across all views.
 */
class CountDownManager private constructor() {
    companion object {
        private val instance = CountDownManager()

        fun getInstance() = instance
    }

    private var timer: SmsCountDownTimer? = null

    //当前计时器的值
    private var currentTimeMillus: Long = 0

    /**
     * @param millisInFuture 计时总时长
     * @param  countDownInterval 计时时间的规则设定
     */
    fun getTimer(millisInFuture: Long, countDownInterval: Int): SmsCountDownTimer {
        // A timer still counting is finished first, so the view it drives can send again.
        if (currentTimeMillus > 0L) timer?.onFinish()
        //销毁计时器
        releaseTimer()
        // releaseTimer has already cancelled the previous timer and zeroed the saved time, so the
        // new timer carries nothing over.
        timer = SmsCountDownTimer(millisInFuture, countDownInterval.toLong());
        return timer!!
    }

    fun releaseTimer() {
        if (timer != null) {
            timer!!.apply {
                cancel()
            }
            timer = null
        }
        // The saved time is zeroed even when no timer existed.
        currentTimeMillus = 0L
    }

    /**
     * 保存当前还剩余的时间
     * @param timeMillus 时间值
     */
    fun saveCurrentTimeMillus(timeMillus: Long) {
        currentTimeMillus = timeMillus
    }

    /**
     * Reads 0 after a release or a finish, and before a new timer's first tick.
     */
    fun getCurrentTimeMillus(): Long {
        return currentTimeMillus
    }

    fun setCurrentTimeMillus(timeMillus: Long) {
        currentTimeMillus = timeMillus
    }
}
