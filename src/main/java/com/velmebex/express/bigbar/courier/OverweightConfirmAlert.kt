/*
 * Builds an alert with the overweight text and a single confirm button. The button's listener
 * receives this alert so it can reach the fragment.
 */
package com.velmebex.express.bigbar.courier

import android.content.DialogInterface
import com.velmebex.express.update.R
import org.jetbrains.anko.AlertBuilder

internal class OverweightConfirmAlert(val fragment:LabelOrderFragment,private val overweightText:String):Function1<AlertBuilder<DialogInterface>, Unit> {
  override fun invoke(view: AlertBuilder<DialogInterface>) {
    view.setMessage(overweightText)
    view.positiveButton(fragment.getString(R.string.confirm),OverweightConfirmListener(this))
  }

}
