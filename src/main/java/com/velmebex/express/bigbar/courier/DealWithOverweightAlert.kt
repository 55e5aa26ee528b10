/*
 * Sets up an Anko alert that shows the overweight text and offers yes and no buttons. The yes path
 * gets the loading dialog and request body so it can carry on with the order. The no path gets
 * only the fragment.
 */
package com.velmebex.express.bigbar.courier

import android.content.DialogInterface
import com.velmebex.express.courier.R
import com.velmebex.express.parcel.data.QuickBody
import com.velmebex.widget.dialog.LoadingDialog
import org.jetbrains.anko.AlertBuilder

internal class DealWithOverweightAlert(val fragment:LabelOrderFragment,val overweightText:String,val loadingDialog: LoadingDialog,val quickBody: QuickBody):
  Function1<AlertBuilder<DialogInterface>, Unit> {
  override fun invoke(view: AlertBuilder<DialogInterface>) {
    view.setMessage(overweightText)
    view.positiveButton(fragment.getString(R.string.yes)) { OverweightConfirmAction(fragment, loadingDialog, quickBody)(it) }
    view.negativeButton(fragment.getString(R.string.no)) { OverweightCancelAction(fragment)(it) }
  }

}
