/*
 * Default AppConfig: every lifecycle hook is empty, and getAppHostUrl returns one fixed host
 * whatever isDebug and urlType are.
 */
package com.velmebex.core.app

import android.app.Activity
import android.app.Application

open class DefaultAppConfig : AppConfig {
    override fun getAppHostUrl(isDebug: Boolean, urlType: String): String = "https://www.courier.example"

    override fun config(app: Application) {}
    override fun unConfig(app: Application) {}

    override fun onAppToFront(activity: Activity?) {}
}
