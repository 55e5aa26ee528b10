/*
 * Declares one hook that puts cookies into a WebView it is given.
 */
package com.velmebex.express.web.cookie

import android.webkit.WebView

interface CookieInjector {
    fun injectCookies(browser: WebView)
}
