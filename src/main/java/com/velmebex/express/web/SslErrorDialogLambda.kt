/*
 * Gives an SSL error dialog two buttons: confirm lets the WebView continue loading despite the
 * certificate error, and cancel stops the load; a null handler makes both do nothing.
 */
package com.velmebex.express.web

import android.content.DialogInterface
import android.webkit.SslErrorHandler
import org.jetbrains.anko.AlertBuilder

internal class SslErrorDialogLambda(private val handler: SslErrorHandler?)
    : Function1<AlertBuilder<out DialogInterface>, kotlin.Unit> {
    override fun invoke(it: AlertBuilder<out DialogInterface>) {
        it.positiveButton(R.string.web_ssl_confirm) {
            handler?.proceed()
        }
        it.negativeButton(R.string.web_ssl_cancel) {
            handler?.cancel()
        }
    }
}
