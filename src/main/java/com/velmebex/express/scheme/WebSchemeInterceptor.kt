/*
 * Takes scheme links out of a WebView. shouldInterceptUrl picks them by scheme, and interceptUrl
 * passes the URI to a new SchemeServiceImpl and ignores its status code.
 */
package com.velmebex.express.scheme

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import android.webkit.WebView
import com.velmebex.express.web.intercept.UrlInterceptor
import com.velmebex.express.web.intercept.WebMetaData

object WebSchemeInterceptor: UrlInterceptor {
    override fun interceptUrl(
        context: Context,
        uri: Uri,
        webView: WebView,
        webMetaData: WebMetaData
    ) {
        try {
            SchemeServiceImpl(context).process(uri)
        } catch (ex: java.lang.Exception) {
            ex.printStackTrace()
        }
    }

    override fun shouldInterceptUrl(uri: Uri): Boolean {
        // Unlike SchemeServiceImpl, this check is case-sensitive and ignores the host, so a
        // matching link with another host is taken but process returns -1.
        return TextUtils.equals(uri.scheme, SchemeService.SCHEME) || TextUtils.equals(
            uri.scheme,
            "flashbackyard"
        )
    }
}
