package com.velmebex.express.async.task

/**
 * The default ID is the millisecond clock truncated to Int, so it can be negative.
 */
open class TaskInfo (taskId:Int = System.currentTimeMillis().toInt()){
    private val taskID:Int = taskId
    fun getTaskID():Int{
        return taskID;
    }
}
