/*
 * Handles the finish-reading callback by simulating a tap on the fragment's back view, ignoring
 * which view fired it.
 */
package com.velmebex.express.web

import android.view.View
import android.widget.TextView

internal class FinishReadingInterfaceLambda(val fragment: WebViewFragment) : Function1<View, kotlin.Unit> {

    override fun invoke(view: View) {
        fragment
                .requireView()
                .findViewById<TextView>(R.id.iv_back)
                .performClick()
    }
}
