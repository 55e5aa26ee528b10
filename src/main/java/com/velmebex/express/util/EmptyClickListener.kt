/*
 * A single shared click listener that consumes taps and does nothing.
 */
package com.velmebex.express.util

import android.view.View

internal object EmptyClickListener : View.OnClickListener {
    override fun onClick(v: View) {
        // Intentionally does nothing
    }
}
