/*
 * Extends Android's CountDownTimer to forward each tick and the finish to one CountCallback. It
 * also records the remaining milliseconds in CountDownManager, which reads them to decide whether
 * a running timer must be finished before a new one starts.
 */
package com.velmebex.widget.code

import android.os.CountDownTimer

/**
 * 计时器
 */
class SmsCountDownTimer : CountDownTimer {

    private var countCallback: CountCallback? = null

    interface CountCallback {
        fun onFinish()
        fun onTick(millisUntilFinished: Long)
    }

    /**
     * Reads and writes the same field as setCountCallback.
     */
    var mCountCallback: CountCallback?
        get() = countCallback
        set(value) {
            countCallback = value
        }

    constructor(millisInFuture: Long, countDownInterval: Long) : super(millisInFuture, countDownInterval)

    override fun onFinish() {
        countCallback?.onFinish()
        //保存值为0
        CountDownManager.getInstance().saveCurrentTimeMillus(0L)
    }

    override fun onTick(millisUntilFinished: Long) {
        countCallback?.onTick(millisUntilFinished)
        //保存计时器对应的值
        CountDownManager.getInstance().saveCurrentTimeMillus(millisUntilFinished)
    }

    fun setCountCallback(countCallback: CountCallback) {
        this.countCallback = countCallback
    }
}
