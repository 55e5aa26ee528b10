package com.velmebex.express.message

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Tells whether the app is in the background: counts the started activities of the process.
 * AppConfigImp.config calls init(app) once at start-up; get() before that throws.
 */
class Foreground private constructor() : Application.ActivityLifecycleCallbacks {

    private var startedActivities = 0

    /** True while no activity of the app is started (visible). */
    val isBackground: Boolean
        get() = startedActivities == 0

    override fun onActivityStarted(activity: Activity) {
        startedActivities++
    }

    override fun onActivityStopped(activity: Activity) {
        if (startedActivities > 0) startedActivities--
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}

    companion object {
        private var instance: Foreground? = null

        @JvmStatic
        @Synchronized
        fun init(app: Application): Foreground =
            instance ?: Foreground().also {
                instance = it
                app.registerActivityLifecycleCallbacks(it)
            }

        @JvmStatic
        fun get(): Foreground =
            instance ?: throw IllegalStateException("Foreground.init(app) has not been called")
    }
}
