// Stand-in for the DiDi Prism UI-event monitor SDK (com.xiaojuchefu.prism.monitor), which is not
// served from Maven Central. Only what PrismUtil calls: getInstance, init, start,
// addOnPrismMonitorListener and the listener interface.
package com.xiaojuchefu.prism.monitor

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.xiaojuchefu.prism.monitor.model.EventData

/**
 * Watches the app's screens once started and reports each page event to the listeners: a page
 * shown (activity resumed), left (paused) or closed (destroyed).
 */
class PrismMonitor private constructor() {

    interface OnPrismMonitorListener {
        fun onEvent(eventData: EventData)
    }

    private var application: Application? = null
    private var started = false
    private val listeners = mutableListOf<OnPrismMonitorListener>()

    private val callbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityResumed(activity: Activity) = post(EVENT_PAGE_SHOW, activity)
        override fun onActivityPaused(activity: Activity) = post(EVENT_PAGE_LEAVE, activity)
        override fun onActivityDestroyed(activity: Activity) = post(EVENT_PAGE_CLOSE, activity)
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    }

    fun init(app: Application) {
        application = app
    }

    /** Starts watching; init must have been called. A second start does nothing. */
    @Synchronized
    fun start() {
        val app = application ?: throw IllegalStateException("PrismMonitor.init(app) has not been called")
        if (started) return
        started = true
        app.registerActivityLifecycleCallbacks(callbacks)
    }

    @Synchronized
    fun addOnPrismMonitorListener(listener: OnPrismMonitorListener) {
        listeners.add(listener)
    }

    private fun post(eventType: Int, activity: Activity) {
        val event = EventData(eventType, activity.javaClass.name)
        val current = synchronized(this) { listeners.toList() }
        current.forEach { it.onEvent(event) }
    }

    companion object {
        const val EVENT_PAGE_SHOW = 1
        const val EVENT_PAGE_LEAVE = 2
        const val EVENT_PAGE_CLOSE = 3

        private val shared by lazy { PrismMonitor() }

        @JvmStatic
        fun getInstance(): PrismMonitor = shared
    }
}
