package com.velmebex.express.async.task

import java.util.concurrent.atomic.AtomicInteger

/**
 * The default ID comes from a counter seeded with the millisecond clock truncated to Int, so it can be negative.
 */
open class TaskInfo (taskId:Int = nextDefaultId.getAndIncrement()){
    companion object {
        private val nextDefaultId = AtomicInteger(System.currentTimeMillis().toInt())
    }
    private val taskID:Int = taskId
    fun getTaskID():Int{
        return taskID;
    }
}
