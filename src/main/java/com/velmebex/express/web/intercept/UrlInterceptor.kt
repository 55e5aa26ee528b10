/*
 * Pairs a Boolean check on a Uri with a handler for that Uri.
 */
package com.velmebex.express.web.intercept

import android.content.Context
import android.net.Uri
import android.webkit.WebView

interface UrlInterceptor {
    fun shouldInterceptUrl(url: Uri): Boolean
    /**
     * The handler gets the Context, the WebView and the page's metadata.
     */
    fun interceptUrl(activity: Context, url: Uri, browser: WebView, metaData: WebMetaData)
}
