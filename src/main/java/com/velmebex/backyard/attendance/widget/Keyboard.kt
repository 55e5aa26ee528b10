package com.velmebex.backyard.attendance.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.GridLayout
import android.widget.TextView

/**
 * The on-screen number pad of the password check (PasswordConfirmFragment): one key per label, three
 * to a row, in the order given; a tap reports the key's position and label.
 */
class Keyboard @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : GridLayout(context, attrs) {

    interface OnClickKeyboardListener {
        fun onKeyClick(position: Int, value: String)
    }

    private var listener: OnClickKeyboardListener? = null

    init {
        columnCount = 3
    }

    fun setKeyboardKeys(keys: Array<String>) {
        removeAllViews()
        keys.forEachIndexed { position, label ->
            addView(TextView(context).apply {
                text = label
                gravity = Gravity.CENTER
                minHeight = (48 * resources.displayMetrics.density).toInt()
                setOnClickListener { listener?.onKeyClick(position, label) }
            }, LayoutParams(spec(UNDEFINED, 1f), spec(UNDEFINED, 1f)).apply { width = 0 })
        }
    }

    fun setOnClickKeyboardListener(listener: OnClickKeyboardListener) {
        this.listener = listener
    }
}
