/*
 * Click listener that reloads the current page of the given ScrollWebView.
 */
package com.velmebex.express.web

import android.view.View

internal class WebViewReloadListener(val webView: ScrollWebView) : View.OnClickListener {
    override fun onClick(v: View?) {
        webView.reload()
    }
}
