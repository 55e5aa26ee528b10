package com.velmebex.backyard.attendance.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.LinearLayout

/**
 * The number pad of the password check (PasswordConfirmFragment): one button per key label, three
 * to a row; a click reports the key's position and label.
 */
class Keyboard @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    interface OnClickKeyboardListener {
        fun onKeyClick(position: Int, value: String)
    }

    private var listener: OnClickKeyboardListener? = null

    init {
        orientation = VERTICAL
    }

    fun setKeyboardKeys(keys: Array<String>) {
        removeAllViews()
        keys.toList().chunked(3).forEachIndexed { row, labels ->
            val line = LinearLayout(context)
            labels.forEachIndexed { column, label ->
                val position = row * 3 + column
                val key = Button(context)
                key.text = label
                key.setOnClickListener { listener?.onKeyClick(position, label) }
                line.addView(key, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            }
            addView(line, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
    }

    fun setOnClickKeyboardListener(listener: OnClickKeyboardListener) {
        this.listener = listener
    }
}
