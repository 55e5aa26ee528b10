/*
 * Runs a stored offline request in the background once the device has a network connection, and
 * keeps retrying until it succeeds or too many attempts have been made. startWorker enqueues one
 * unique job per workerId and passes that same id as input, so doWork can hand it to
 * OfflineRequestProcessor.
 */
package com.velmebex.express.workers

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.velmebex.core.net.OfflineRequestProcessor
import java.io.IOException

class OfflineRetryWorker(context: Context, workerParams: WorkerParameters) : CoroutineWorker(context, workerParams) {
    /**
     * Replays the stored offline request; gives up after more than 10 attempts.
     */
    @Throws(IOException::class)
    override suspend fun doWork(): Result {
        // runAttemptCount is 0 on the first run, so up to eleven runs happen before this returns
        // failure.
        if (runAttemptCount > 10) {
            return Result.failure()
        }
        val requestId = inputData.getString(WORKER_ID_KEY)
        val isSuccess = OfflineRequestProcessor().process(requestId)
        // Retry reschedules the job with WorkManager's backoff, and the connected-network
        // constraint still applies.
        return if (isSuccess) Result.success() else Result.retry()
    }

    companion object {
        const val WORKER_ID_KEY = "workerId"
        fun startWorker(workerId: String) {
            // REPLACE cancels any pending or running job under the same id, so only the newest
            // request for that id runs.
            WorkManager.getInstance()!!.beginUniqueWork(
                    workerId,
                    ExistingWorkPolicy.REPLACE,
                    OneTimeWorkRequestBuilder<OfflineRetryWorker>()
                        .setInputData(Data.Builder().putString(WORKER_ID_KEY, workerId).build())
                        .setConstraints(Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build())
                        .build()
            ).enqueue()

        }

    }
}
