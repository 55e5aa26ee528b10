package com.velmebex.backyard.attendance.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The password field of the password check: six boxes filled one digit at a time from the
 * [Keyboard] (each typed digit shows as a dot). When the sixth digit is added the listener gets the
 * whole password; [text] is what has been typed so far.
 */
class PayEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    interface OnInputFinishedListener {
        fun onInputFinished(inputPassword: String)
    }

    private val typed = StringBuilder()
    private var listener: OnInputFinishedListener? = null
    private val boxes = List(LENGTH) {
        TextView(context).apply { gravity = Gravity.CENTER }
    }

    val text: String
        get() = typed.toString()

    init {
        orientation = HORIZONTAL
        boxes.forEach { addView(it, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)) }
    }

    fun add(value: String) {
        if (typed.length >= LENGTH) return
        typed.append(value)
        boxes[typed.length - 1].text = "●"
        if (typed.length == LENGTH) listener?.onInputFinished(text)
    }

    fun remove() {
        if (typed.isEmpty()) return
        boxes[typed.length - 1].text = ""
        typed.deleteCharAt(typed.length - 1)
    }

    fun setOnInputFinishedListener(listener: OnInputFinishedListener) {
        this.listener = listener
    }

    companion object {
        const val LENGTH = 6
    }
}
