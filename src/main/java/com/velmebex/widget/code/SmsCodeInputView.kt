/*
 * Drives an SMS code field whose send button counts down. A click disables the button and hands
 * the host a ResultCallback through SendCallback. On success a timer from CountDownManager shows
 * the remaining seconds, then re-enables the button with resend text when it ends. On failure the
 * button is re-enabled at once. Every change to the button goes through
 * updateSendButtonEnableStatus, where an optional SendStateChecker can keep it disabled whatever
 * the internal state.
 */
package com.velmebex.widget.code

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.velmebex.common.widget.R
import com.velmebex.widget.input.ClearImageEditText

/**
 * 短信验证码控件
 */
class SmsCodeInputView : LinearLayout {

    /**
     * Length in ms used when scheduleTimer gets zero or less. It is set to 90000 at init and again
     * after each countdown ends.
     */
    private var countdownMillis: Long = 0L                                          //倒计时时间
    private var sendStateChecker: SendStateChecker? = null                          //发报状态检查器
    private var sendEnabled: Boolean = true                                         //发送状态
    /**
     * This is the inner ResultListener, so a result reported by the host feeds straight back into
     * this view.
     */
    private var resultCallback: ResultCallback = ResultListener()                   //发送结果回调
    private var sendCallback: SendCallback? = null                                  //设置SendCallback
    private var sendPrompt: String = ""

    lateinit var mCodeInputEditView: ClearImageEditText

    interface SendStateChecker {
        //判断当前是否可以发送短信
        fun checkIsEnabled(): Boolean
    }

    constructor(context: Context) : super(context) {
        initView(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initView(context, attrs)
    }

    private fun initView(context: Context, attrs: AttributeSet?) {
        LayoutInflater.from(context).inflate(R.layout.sms_code_input_layout, this, true)
        mCodeInputEditView = findViewById<View>(R.id.codeInputEditView) as ClearImageEditText

        val styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.CodeInputView)
        try {
            val resColor = styledAttributes.getString(R.styleable.CodeInputView_inputHint)
            val randomNumberEditText: ClearImageEditText = findViewById(R.id.codeInputEditView)
            randomNumberEditText.hint = resColor
        } finally {
            styledAttributes?.recycle()
        }
        resetCountdown()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        val smsCodeRequestView: TextView = findViewById(R.id.smsCodeRequestView)
        smsCodeRequestView.setOnClickListener {
            // Without a SendCallback the click does nothing. With one, the button stays disabled
            // until the host calls onSuccess or onFail on the callback it was given.
            if (sendCallback != null) {
                //发报按钮禁用
                sendEnabled = false
                updateSendButtonEnableStatus()

                //去发送短信,并通过resultCallback返回结果
                sendCallback?.onSend(resultCallback)
            }
        }
    }

    /**
     * 开启计时器
     *
     * @param startTimeMill 倒计时时间
     */
    fun scheduleTimer(startTimeMill: Long) {
        // 重新开始倒计时,按钮可点击属性为false
        sendEnabled = false
        // getTimer next finishes any timer still counting, which runs that timer's onFinish and
        // re-enables the button it drives. It then cancels that timer and builds a new one. A
        // startTimeMill of 0 or less falls back to countdownMillis, so the 0 passed by onSuccess
        // gives 90000 ms in 1000 ms steps.
        updateSendButtonEnableStatus()
        //开始计时
        val smsCountDownTimer = CountDownManager.getInstance().getTimer(
                if (startTimeMill <= 0) countdownMillis else startTimeMill, 1000)
        smsCountDownTimer.setCountCallback(object : SmsCountDownTimer.CountCallback {
            // Restores the button and resets the length to 90 s. This also runs when
            // CountDownManager.getTimer ends this timer early.
            override fun onFinish() {
                //倒计时结束后,可发送短信
                sendEnabled = true
                updateSendButtonEnableStatus()
                val smsCodeRequestBtn: TextView = findViewById(R.id.smsCodeRequestView)
                smsCodeRequestBtn.text = context.getText(R.string.resendCheckCode)
                resetCountdown()
            }

            // Integer division floors the seconds, so 45300 ms left shows "45s".
            override fun onTick(millisUntilFinished: Long) {
                //倒计时中,显示剩余秒数
                val seconds = (millisUntilFinished / 1000).toInt()

                val smsCodeRequestBtn: TextView = findViewById(R.id.smsCodeRequestView)
                smsCodeRequestBtn.text = "${seconds}s"
            }
        })
        smsCountDownTimer.start()
    }


    /**
     * 设置SendCallback
     */
    fun setOnSendCallback(sendCallback: SendCallback?) {
        // A null argument is ignored, so an earlier callback cannot be cleared this way.
        if (sendCallback != null) {
            this.sendCallback = sendCallback
        }
    }

    /**
     * 修改发送短信按钮的状态
     * 注意,此处会同时考虑外部因素和内部因素
     */
    fun updateSendButtonEnableStatus() {
        // The checker takes precedence: if it reports false, the button is disabled even when
        // sendEnabled is true. With no checker, sendEnabled alone decides.
        if (sendStateChecker != null && !sendStateChecker!!.checkIsEnabled()) {
            //如果发报状态检查器存在,并且返回false,则发报按钮禁用
            val smsCodeRequstBtn: TextView = findViewById(R.id.smsCodeRequestView)
            smsCodeRequstBtn.isEnabled = false
        } else {
            val smsCodeRequstBtn: TextView = findViewById(R.id.smsCodeRequestView)
            smsCodeRequstBtn.isEnabled = sendEnabled
        }
    }

    /**
     * 重置倒计时为90s
     */
    private fun resetCountdown() {
        countdownMillis = 90 * 1000L
    }

    private inner class ResultListener : ResultCallback {
        override fun onSuccess() {
            //短信发送成功
            //启动计时器
            scheduleTimer(0)
        }

        /**
         * Failure skips the countdown, so the user can tap again at once.
         */
        override fun onFail() {
            //短信发送失败
            sendEnabled = true
            updateSendButtonEnableStatus()
        }
    }


}
