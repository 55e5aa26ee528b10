package com.velmebex.express.web.jsbridge

import android.annotation.SuppressLint
import android.webkit.WebSettings
import android.webkit.WebView
import com.velmebex.express.web.intercept.WebMetaData

/**
 * The default WebView settings for the app's web pages: JavaScript and DOM storage on (pages talk to
 * the app through the "FLEJSBridge" interface), wide viewport, and pinch zoom only when the page
 * asks for it through [WebMetaData.zoomable].
 */
object DefaultJsBridge : JsBridge {
    @SuppressLint("SetJavaScriptEnabled")
    override fun injectSetting(webView: WebView, data: WebMetaData) {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            useWideViewPort = true
            loadWithOverviewMode = true
            setGeolocationEnabled(true)
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            setSupportZoom(data.zoomable)
            builtInZoomControls = data.zoomable
            displayZoomControls = false
        }
    }
}
