package com.velmebex.express.web.config

import com.velmebex.express.web.cookie.CookieInjector
import com.velmebex.express.web.intercept.UrlInterceptor
import com.velmebex.express.web.jsbridge.DefaultJsBridge
import com.velmebex.express.web.jsbridge.JsBridge

/**
 * What WebViewFragment asks of the class named by the meta-data "com.velmebex.webSettings.CONFIG"
 * (e.g. com.velmebex.web.WebConfigImp): the WebView settings injector, the cookies to set and the
 * URL interceptor. Each has a default, so an implementation overrides only what it supplies.
 */
interface WebConfig {
    fun webSettingInjector(): JsBridge = DefaultJsBridge

    fun cookieInjector(): CookieInjector? = null

    fun schemaIntercepter(): UrlInterceptor? = null
}
