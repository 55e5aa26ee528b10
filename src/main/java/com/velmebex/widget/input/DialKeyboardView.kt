/*
 * A dial pad that turns button taps into key events sent to a receiving EditText, so typing and
 * deleting go through that field's normal key handling. init inflates the layout, disables the
 * dial and delete buttons, and binds the digit, star, pound and delete buttons to sendKeyEvent.
 * Keys do nothing until setReceiverEditView supplies a receiver, because sendKeyEvent skips a null
 * receiverEditText. A watcher on that field then enables or disables the dial and delete buttons
 * by whether the field is empty. Callers reach the dial and scan-switch views through the two
 * getters to attach their own handlers.
 */
package com.velmebex.widget.input

import android.content.Context
import android.os.SystemClock
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.velmebex.express.courier.R

class DialKeyboardView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ConstraintLayout(context, attrs) {

    private var receiverEditText: EditText? = null

    init {
        init(context, attrs)
    }

    /**
     * A down event followed by an up event with the same timestamps acts as one key press on the
     * receiver.
     */
    private fun sendKeyEvent(keyCode: Int) {
        // 获取当前时间
        val eventTime = SystemClock.uptimeMillis()
        // 创建并分发模拟按键事件
        val keyEventDown = KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, keyCode, 0)
        receiverEditText?.dispatchKeyEvent(keyEventDown)
        val keyEventUp = KeyEvent(eventTime, eventTime, KeyEvent.ACTION_UP, keyCode, 0)
        receiverEditText?.dispatchKeyEvent(keyEventUp)
    }


    private fun init(context: Context, attrs: AttributeSet?) {
        val root =
            LayoutInflater.from(context).inflate(R.layout.dial_input_keyboard, this, true)
        // The dial and delete buttons start disabled; setReceiverEditView and afterTextChanged
        // turn them on once the receiver has text.
        root.findViewById<TextView>(R.id.btnDial).apply {
            isEnabled = false
        }
        root.findViewById<ImageView>(R.id.deleteInput).apply {
            isEnabled = false
        }

        root.findViewById<TextView>(R.id.numberZero)
            .setOnClickListener { sendKeyEvent(KeyEvent.KEYCODE_0) }
        root.findViewById<TextView>(R.id.numberOne)
            .setOnClickListener { sendKeyEvent(KeyEvent.KEYCODE_1) }
        root.findViewById<TextView>(R.id.numberTWo)
            .setOnClickListener { sendKeyEvent(KeyEvent.KEYCODE_2) }
        root.findViewById<TextView>(R.id.numberThree)
            .setOnClickListener { sendKeyEvent(KeyEvent.KEYCODE_3) }
        root.findViewById<TextView>(R.id.numberFour)
            .setOnClickListener { sendKeyEvent(KeyEvent.KEYCODE_4) }
        root.findViewById<TextView>(R.id.numberFive)
            .setOnClickListener { sendKeyEvent(KeyEvent.KEYCODE_5) }
        root.findViewById<TextView>(R.id.numberSix)
            .setOnClickListener { sendKeyEvent(KeyEvent.KEYCODE_6) }
        root.findViewById<TextView>(R.id.numberSeven)
            .setOnClickListener { sendKeyEvent(KeyEvent.KEYCODE_7) }
        root.findViewById<TextView>(R.id.numberEight)
            .setOnClickListener { sendKeyEvent(KeyEvent.KEYCODE_8) }
        root.findViewById<TextView>(R.id.numberNine)
            .setOnClickListener { sendKeyEvent(KeyEvent.KEYCODE_9) }

        root.findViewById<ImageView>(R.id.deleteInput)
            .setOnClickListener { sendKeyEvent(KeyEvent.KEYCODE_DEL) }
        root.findViewById<ImageView>(R.id.deleteInput)
            .setOnLongClickListener {
                // The do-while always sends at least one DEL, then one per character before the
                // cursor: with selectionStart 3 it sends 3, and with selectionStart 0 it still
                // sends 1.
                receiverEditText?.apply {
                    var count = selectionStart
                    do {
                        sendKeyEvent(KeyEvent.KEYCODE_DEL)
                    } while (--count > 0)
                }
                // Returning true consumes the long press, so the single-delete click listener does
                // not fire as well.
                return@setOnLongClickListener true
            }


        root.findViewById<TextView>(R.id.numberStar)
            .setOnClickListener { sendKeyEvent(KeyEvent.KEYCODE_STAR) }
        root.findViewById<TextView>(R.id.sharpInput)
            .setOnClickListener { sendKeyEvent(KeyEvent.KEYCODE_POUND) }

    }

    fun getDialBtn(): TextView {
        return findViewById(R.id.btnDial)
    }

    fun getScanSwitchBtn(): LinearLayout {
        return findViewById(R.id.scanSwitch)
    }

    fun setReceiverEditView(editText: EditText) {
        receiverEditText = editText
        // Each call adds a new watcher. It reads receiverEditText rather than s to decide whether
        // the buttons are enabled.
        receiverEditText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                findViewById<TextView>(R.id.btnDial).apply {
                    isEnabled = !TextUtils.isEmpty(receiverEditText?.text)
                }

                findViewById<ImageView>(R.id.deleteInput).apply {
                    isEnabled = !TextUtils.isEmpty(receiverEditText?.text)
                }
            }

        })
        // The watcher only reacts to later edits, so the buttons are matched to the field's
        // current text here.
        findViewById<TextView>(R.id.btnDial).isEnabled = !TextUtils.isEmpty(editText.text)
        findViewById<ImageView>(R.id.deleteInput).isEnabled = !TextUtils.isEmpty(editText.text)
    }


}
