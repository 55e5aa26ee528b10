package com.velmebex.core.app

/**
 * get the host url
 * @param urlType 默认 common
 */
fun fetchCallUrl(nativeServer: Boolean = true, urlType: String = "common"): String =
    AppContext.appConfig().getAppHostUrl(nativeServer, urlType)
