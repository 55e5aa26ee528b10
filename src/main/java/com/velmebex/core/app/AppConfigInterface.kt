/*
 * Per-app configuration loaded by ExpressApplication, covering setup and teardown, host URL
 * lookup, and foreground and background hooks. By default it adds no extra net handlers, uses the
 * Online environment and sets localeByApp to true.
 */
package com.velmebex.core.app

import android.app.Activity
import android.app.Application
import com.velmebex.core.net.SpecifiedNetHandler

typealias AppConfig = AppConfigInterface

interface AppConfigInterface {

    fun config(app: Application)

    fun unConfig(app: Application)

    fun getAppHostUrl(nativeServer: Boolean = true, urlType: String = "common"): String

    fun specifiedCodeHandlers(): List<SpecifiedNetHandler> {
        return listOf()
    }
    fun onAppToFront(context: Activity?)
    fun onAppToBackend(context: Activity?) {}

    val envType: BuildEnvType get() {
        return BuildEnvType.Online
    }

    val localeByApp: Boolean get() {
        return true
    }
}
