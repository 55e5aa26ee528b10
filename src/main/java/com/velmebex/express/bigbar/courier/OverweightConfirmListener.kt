/*
 * On confirm, re-enables the fragment's quick-pick submit view. requireView throws if the fragment
 * currently has no view.
 */
package com.velmebex.express.bigbar.courier

import android.content.DialogInterface
import android.widget.TextView
import com.velmebex.ids.R.id as ViewIds

internal class OverweightConfirmListener(private val alert: OverweightConfirmAlert):(DialogInterface)->Unit {
  override fun invoke(dialog:DialogInterface) {
    val view = alert.fragment.requireView().findViewById<TextView>(ViewIds.quicklyPickSubmit)
    view.isEnabled = true
  }
}
