/*
 * Overrides the TextView text setter so that each assignment is rebuilt as a styled span before
 * display.
 */
package com.velmebex.widget.tabview

import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.widget.TextView

/**
 * A [TextView] whose text is always prefixed with a red asterisk.
 */
class MustFillTextView : TextView {

    constructor(context: Context) : super(context, null)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun setText(text: CharSequence, type: TextView.BufferType) {
        // Built from the argument alone, so setText("Name") shows "*Name", while passing getText()
        // back in gives "**Name".
        val ss = SpannableString("*$text")
        ss.setSpan(ForegroundColorSpan(Color.RED), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        super.setText(ss, type)
    }
}
