/*
 * Clickable span that draws its text in a fixed red colour without an underline; clicking it does
 * nothing.
 */
package com.velmebex.express.pickup

import android.graphics.Color
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

class RedLinkSpan : ClickableSpan() {
    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.color = Color.parseColor("#fe0000")
        ds.isUnderlineText = false
    }

    override fun onClick(widget: View) {
    }
}
