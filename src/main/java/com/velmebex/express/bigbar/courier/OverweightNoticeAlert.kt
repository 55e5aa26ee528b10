/*
 * Builds an overweight notice as an alert init block, setting the given text as the message and
 * adding a single confirm button.
 */
package com.velmebex.express.bigbar.courier

import android.content.DialogInterface
import com.velmebex.express.update.R
import org.jetbrains.anko.AlertBuilder

internal class OverweightNoticeAlert(
    val owner: DeviceLabelOrderFragment,
    private val overweightText: String
) : (AlertBuilder<out DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        with(builder) {
            message = overweightText
            // Confirming re-enables the quick pick submit view through OverweightNoticeListener.
            positiveButton(
                owner.getString(R.string.confirm),
                OverweightNoticeListener(this@OverweightNoticeAlert)
            )
        }
    }
}
