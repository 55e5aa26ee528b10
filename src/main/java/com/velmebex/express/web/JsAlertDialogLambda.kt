/*
 * Wires a dialog builder's cancel and confirm buttons to cancel or confirm the page's pending
 * JsResult; a null result makes both buttons no-ops.
 */
package com.velmebex.express.web

import android.content.DialogInterface
import android.webkit.JsResult
import org.jetbrains.anko.AlertBuilder

internal class JsAlertDialogLambda(val result: JsResult?) : Function1<AlertBuilder<out DialogInterface>, kotlin.Unit> {
    override fun invoke(it: AlertBuilder<out DialogInterface>) {
        it.negativeButton(R.string.web_ssl_cancel) {
            result?.cancel()
        }
        it.positiveButton(R.string.web_ssl_confirm) {
            result?.confirm()
        }
    }
}
