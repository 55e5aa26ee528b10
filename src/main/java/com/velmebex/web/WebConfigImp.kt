/*
 * Supplies the web configuration by returning the WebViewCookieInjector and WebSchemeInterceptor
 * objects themselves.
 */
package com.velmebex.web

import com.velmebex.express.scheme.WebSchemeInterceptor
import com.velmebex.express.web.WebViewCookieInjector
import com.velmebex.express.web.config.WebConfig

class WebConfigImp : WebConfig {
    override fun cookieInjector() = WebViewCookieInjector

    override fun schemaIntercepter() = WebSchemeInterceptor
}
