/*
 * Starts a task through doTask and returns before background processing finishes.
 */
package com.velmebex.express.async.task

class TaskSubmitter {

    fun submitTask(asyncProcessedFlashTask: AsyncProcessedFlashTask) {
        asyncProcessedFlashTask.doTask()
    }

}
