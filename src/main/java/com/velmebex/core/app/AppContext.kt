/*
 * Static access to the Application stored by init. appConfig and appTopActivity cast it to
 * ApplicationService, so init must run first with an application that implements that interface,
 * or these calls throw.
 */
package com.velmebex.core.app

import android.app.Activity
import android.app.Application

object AppContext {

    private lateinit var application: Application

    fun appConfig() = (application as ApplicationService).getAppConfig()

    fun appTopActivity(): Activity? = (application as ApplicationService).getTopActivity()

    fun application(): Application {
        return application
    }

    fun applicationContext() = application.applicationContext

    fun init(application: Application) {
        this.application = application
    }
}
