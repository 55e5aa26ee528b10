/*
 * Keeps one periodic MonitorWorker job scheduled while the app is in use and whenever any package
 * is added or removed. startMonitor is the entry point: unless ignore() returns true, it resets
 * the stored dialog flag and registers a package broadcast receiver and an activity lifecycle
 * callback, and both call startWork. The single request is built once at construction and carries
 * the concrete subclass's canonical name as input data. Because the work is enqueued under one
 * unique name, repeated triggers never stack up duplicate jobs.
 */
package com.velmebex.app.restrict.monitor

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * App切后台、App卸载强制监控
 */
abstract class MonitorWorkerManager : MonitorPolicy {

    companion object {
        const val FILE_NAME = "MonitorWorkerManager"
        const val KEY_IS_SHOW_DIALOG = "isShowDialog"
        const val INTERCEPT_CLASS = "interceptClass"
    }

    /**
     * This must stay declared above mRequest, because getRequest runs during construction and
     * would otherwise read it before it is initialized.
     */
    private val mConstraints = Constraints.Builder()
            //不要求网络
            .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
            .setRequiresCharging(false)
            .setRequiresDeviceIdle(false)
            .setRequiresBatteryNotLow(false)
            .setRequiresStorageNotLow(false)
            .build()

    /**
     * 默认每900s
     */
    private val mRequest: PeriodicWorkRequest = getRequest()

    private fun getRequest(): PeriodicWorkRequest {
        // The interval is 1000 * 60 * 15 = 900,000 ms, which is 15 minutes.
        return PeriodicWorkRequest
                .Builder(MonitorWorker::class.java, 1000 * 60 * 15.toLong(), TimeUnit.MILLISECONDS)
                .setConstraints(mConstraints)
                .setInputData(
                        Data
                                .Builder()
                                .putString(INTERCEPT_CLASS, javaClass.canonicalName)
                                .build()
                )
                .addTag(FILE_NAME)
                .build()
    }

    private fun observeAppUninstall(app: Application) {
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_PACKAGE_ADDED)
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED)
        // Package broadcasts carry a package: data URI, so the filter matches nothing without this
        // scheme.
        filter.addDataScheme("package")
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                //监听app删除添加
                startWork()
            }
        }, filter)
    }

    /**
     * With REPLACE, each call cancels the existing job and enqueues mRequest again, which restarts
     * its 15-minute period.
     */
    private fun startWork() {
        WorkManager
                .getInstance()
                .enqueueUniquePeriodicWork(FILE_NAME, ExistingPeriodicWorkPolicy.REPLACE, mRequest)
    }

    fun startMonitor(application: Application) {
        if (ignore()) {
            return
        }
        // The flag is written asynchronously with apply, and this happens on every non-ignored
        // start.
        application.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_IS_SHOW_DIALOG, false).apply()
        //卸载monitor应用startWork
        observeAppUninstall(application)
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityPaused(activity: Activity) {
            }

            override fun onActivityStarted(activity: Activity) {
            }

            override fun onActivityDestroyed(activity: Activity) {
            }

            override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {
            }

            override fun onActivityStopped(activity: Activity) {
            }

            override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
            }

            // Every activity resume reschedules the job.
            override fun onActivityResumed(activity: Activity) {
                //resume开始startWork
                startWork()
            }
        })
    }

    /**
     * Only the scheduled job is cancelled, so the receiver and callback stay registered and the
     * next resume or package change schedules it again.
     */
    fun stopWork() {
        WorkManager
                .getInstance()
                .cancelUniqueWork(FILE_NAME)
    }

}
