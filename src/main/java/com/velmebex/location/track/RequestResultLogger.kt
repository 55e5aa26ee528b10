/*
 * Logs the cancel, completion and success flags, the exception message and, only on success, the
 * result of a location request task, since reading a failed task's result throws.
 */
package com.velmebex.location.track

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import timber.log.Timber

object RequestResultLogger: OnCompleteListener<Void> {
    override fun onComplete(task: Task<Void>) {
        Timber.i("location request task result ===> isCanceled = ${task.isCanceled}, isComplete = ${task.isComplete}," +
                " isSuccessful = ${task.isSuccessful}, " +
                "exception = ${task.exception?.message}, result = ${if (task.isSuccessful) task.result else null}")

    }
}
