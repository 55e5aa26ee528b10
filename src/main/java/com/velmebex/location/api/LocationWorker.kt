/*
 * Runs each period of the scheduled job. It logs the interval, then on the main thread drops any
 * media client, waits one second and builds a fresh one bound to ForegroundLocationService, which
 * connects at once. It always returns success, so the periodic schedule keeps running.
 */
package com.velmebex.location.api

import android.content.ComponentName
import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.velmebex.location.track.ForegroundLocationService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import timber.log.Timber

class LocationWorker(context: Context, workerParameters: WorkerParameters) : CoroutineWorker(context, workerParameters) {

    override suspend fun doWork(): Result {
        Log.e("----->Location","repeat location worker ${FlashTrackClient.workerIntervalMinutes} minus!!!")
        Timber.i("[repeat worker] repeat location worker ${FlashTrackClient.workerIntervalMinutes} minus!!!")
        withContext(Dispatchers.Main) {
            LocationMediaClient.disconnect()
            // Suspends without blocking the main thread, giving the old connection a second before
            // a new one starts.
            delay(1000L)
            LocationMediaClient.getInstance(
                    applicationContext,
                    ComponentName(applicationContext, ForegroundLocationService::class.java.canonicalName!!))
        }
        return Result.success()
    }
}
