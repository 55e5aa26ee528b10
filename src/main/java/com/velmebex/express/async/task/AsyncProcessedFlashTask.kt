/*
 * Runs a task in three phases: preDoTask on the calling thread, processTask on a background thread
 * through Anko's doAsync, then postDoTask on the UI thread with the resulting TaskStatus.
 * Subclasses supply processTask and may override the two hooks. doTask runs all three phases,
 * while reDoTask skips the preparation step. The status-bar helpers use the task's ID as the
 * notification ID, so deleteIconToStatusBar cancels the notification that addIconToStatusBar
 * posted.
 */
package com.velmebex.express.async.task

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.util.Log
import com.velmebex.core.app.ExpressApplication
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

abstract class AsyncProcessedFlashTask(val taskData: TaskInfo) {

    protected fun ChangeIconStausBar(resId: Int) {

    }
    //    状态栏图标
    protected fun addIconToStatusBar(resId: Int) {
        var notificationManager = ExpressApplication.instance().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        var builder = Notification.Builder(ExpressApplication.instance()).setSmallIcon(resId).build()
        builder.tickerText = "开始上传任务..."
        // FLAG_ONGOING_EVENT and FLAG_NO_CLEAR stop the user from dismissing the notification, so
        // only deleteIconToStatusBar removes it.
        builder.flags = builder.flags or Notification.FLAG_ONGOING_EVENT or Notification.FLAG_NO_CLEAR
        notificationManager.notify(taskData.getTaskID(), builder)
    }

    //    删除状态栏图标
    protected fun deleteIconToStatusBar() {
        var notificationManager = ExpressApplication.instance().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(taskData.getTaskID())
    }

    fun doTask() {
        Log.e("TAG", "do some start")
        preDoTask()
        reDoTask()
    }

    fun reDoTask(){
        doAsync {
            Log.e("TAG","do some reDoTask")

            // processTask runs off the main thread; its result, or STATUS_FAIL if it throws, reaches
            // postDoTask on the UI thread.
            val r = try { processTask() } catch (e: Exception) { TaskStatus.STATUS_FAIL }
            uiThread {
                postDoTask(r)
            }
        }
    }

    /*处理前的准备*/
    protected open fun preDoTask() {}

    protected abstract fun processTask(): TaskStatus

    /*处理后的动作*/
    protected open fun postDoTask(taskProcessResult: TaskStatus) {
    }
}
