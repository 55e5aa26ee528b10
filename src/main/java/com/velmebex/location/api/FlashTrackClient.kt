/*
 * Schedules a repeating background job that keeps a media-browser connection to the location
 * service alive, and tears both down on request. The companion holds one lazily built shared
 * instance, the unique work name (also used as the tag) and the period. restartTrackAlarm
 * re-enqueues only when every tagged job is finished or no media client exists. cancelTrackAlarm
 * drops the client first, then cancels the unique work.
 */
package com.velmebex.location.api

import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import timber.log.Timber
import java.util.concurrent.TimeUnit

/**
 * Schedules periodic location tracking through WorkManager.
 */
class FlashTrackClient {

    companion object {
        /**
         * Kotlin's default lazy is synchronized, so all callers share one object.
         */
        val INSTANCE by lazy { FlashTrackClient() }
        /**
         * One string serves as unique name and tag, so query, cancel and enqueue address the same
         * job.
         */
        const val workerName = "location_worker_name"
        /**
         * Fifteen minutes is WorkManager's minimum period for periodic work.
         */
        const val workerIntervalMinutes = 15L
    }

    private var timberTree: Timber.Tree = Timber.DebugTree()
    private var debugEnabled = false

    /**
     * Enable or disable debug mode.
     *
     * @param debug true to enable debug mode, false otherwise
     */
    fun debug(debug: Boolean): FlashTrackClient {
        this.debugEnabled = debug
        return this
    }

    fun isDebug() = debugEnabled

    /**
     * Set the logging [Timber.Tree].
     *
     * @param timberTree timber log implementation
     */
    fun timber(timberTree: Timber.Tree): FlashTrackClient {
        this.timberTree = timberTree
        return this
    }

    /**
     * 取消定位获取服务
     */
    fun cancelTrackAlarm() {
        LocationMediaClient.disconnect()
        WorkManager.getInstance().cancelUniqueWork(workerName)
    }

    /**
     * 重启定位获取服务
     */
    fun restartTrackAlarm() {
        // get() blocks the caller until the query resolves; an empty list makes all() true, so a
        // first call schedules work.
        val allFinished = WorkManager
                .getInstance()
                .getWorkInfosByTag(workerName)
                .get()
                .all { it.state.isFinished }
        // Example: one ENQUEUED job while an instance exists gives false or false, so nothing is
        // rescheduled.
        if (allFinished || !LocationMediaClient.isConnected()) {
            WorkManager.getInstance().cancelAllWorkByTag(workerName)
            val request = PeriodicWorkRequest.Builder(
                    LocationWorker::class.java,
                    workerIntervalMinutes, TimeUnit.MINUTES)
                    .addTag(workerName)
                    .setInitialDelay(1, TimeUnit.SECONDS)
                    .build()
            // REPLACE swaps any existing unique work for this request, which first runs after one
            // second.
            WorkManager.getInstance().enqueueUniquePeriodicWork(workerName, ExistingPeriodicWorkPolicy.REPLACE, request)
        }
    }

}
