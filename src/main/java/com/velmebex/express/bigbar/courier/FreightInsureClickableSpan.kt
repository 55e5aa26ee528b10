/*
 * Handles a tappable text span that asks the fragment to show the freight-insurance dialog, and
 * restyles it only while the fragment's view holds the freightInsureHint text view.
 */
package com.velmebex.express.bigbar.courier

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import com.velmebex.ids.R as ViewIds

class FreightInsureClickableSpan(
    private val color: Int?,
    private val fragment: DeviceLabelOrderFragment,
    private val index: Int
) : ClickableSpan() {

    override fun onClick(view: View) {
        fragment.showFreightInsureDialog()
    }

    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        if (fragment.view?.findViewById<TextView>(ViewIds.id.freightInsureHint) != null) {
            // A null color keeps the link color set by the superclass call.
            color?.let {
                ds.color = color
            }
            ds.isUnderlineText = false
        }
    }
}
