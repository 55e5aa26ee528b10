/*
 * When resolving a pending dynamic link fails, loads the original URI into the WebView with an
 * Accept-Language header taken from the app locale.
 */
package com.velmebex.express.web

import android.net.Uri
import android.webkit.WebView
import com.velmebex.locale.LocaleHelper
import com.velmebex.core.util.locale.LocaleUtils
import com.google.android.gms.tasks.OnFailureListener

internal class DynamicLinkFailureListener(val webView: WebView, val uri : Uri)
    : OnFailureListener {
    override fun onFailure(e: Exception) {
        // Adding one pair to the empty map yields a single-header map; the header applies only to
        // this request.
        webView.loadUrl(uri.toString(), mapOf<String, String>() + (
                "Accept-Language" to LocaleUtils.localeToBcp47Language(LocaleHelper.getLocal())
        ))
        e.printStackTrace()
    }

}
