/*
 * Alert init block that asks a yes/no question with the given overweight text. It holds the
 * loading dialog and request body only so the yes listener can resubmit with them, while the no
 * listener just re-enables the submit view.
 */
package com.velmebex.express.bigbar.courier

import android.content.DialogInterface
import com.velmebex.express.courier.R
import com.velmebex.express.parcel.data.QuickBody
import com.velmebex.widget.dialog.LoadingDialog
import org.jetbrains.anko.AlertBuilder

internal class OverweightRetryAlert(
    val owner: DeviceLabelOrderFragment,
    private val overweightText: String,
    val loadingDialog: LoadingDialog,
    val quickBody: QuickBody
) : (AlertBuilder<out DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        with(builder) {
            message = overweightText
            positiveButton(
                owner.getString(R.string.yes),
                OverweightRetryYesListener(this@OverweightRetryAlert)
            )
            negativeButton(
                owner.getString(R.string.no),
                OverweightRetryNoListener(this@OverweightRetryAlert)
            )
        }
    }
}
