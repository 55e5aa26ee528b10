package com.velmebex.backyard.attendance.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The password boxes of the password check (PasswordConfirmFragment), filled by its Keyboard: one
 * box per digit showing a dot; when the last box is filled the listener gets the whole password.
 */
class PayEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    interface OnInputFinishedListener {
        fun onInputFinished(inputPassword: String)
    }

    private val digits = StringBuilder()
    private var listener: OnInputFinishedListener? = null
    private val boxes = List(LENGTH) {
        TextView(context).apply { gravity = Gravity.CENTER }
    }

    /** The digits typed so far. */
    val text: String
        get() = digits.toString()

    init {
        orientation = HORIZONTAL
        boxes.forEach { addView(it, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)) }
    }

    fun add(value: String) {
        if (digits.length >= LENGTH) return
        digits.append(value)
        show()
        if (digits.length == LENGTH) listener?.onInputFinished(text)
    }

    fun remove() {
        if (digits.isEmpty()) return
        digits.deleteCharAt(digits.length - 1)
        show()
    }

    fun setOnInputFinishedListener(listener: OnInputFinishedListener) {
        this.listener = listener
    }

    private fun show() {
        boxes.forEachIndexed { i, box -> box.text = if (i < digits.length) "\u25CF" else "" }
    }

    companion object {
        const val LENGTH = 6
    }
}
