/*
 * Declares the web page bridge hooks: an optional camera scan tied to a WebViewFragment, and
 * required settings injection into a WebView.
 */
package com.velmebex.express.web.jsbridge

import android.content.Context
import android.webkit.WebView

import com.velmebex.express.web.WebViewFragment
import com.velmebex.express.web.intercept.WebMetaData

interface JsBridge {

    // Does nothing unless an implementation supports scanning.
    fun startCameraScan(webViewFragment: WebViewFragment, context: Context) {}

    fun injectSetting(webView: WebView, data: WebMetaData)
}
