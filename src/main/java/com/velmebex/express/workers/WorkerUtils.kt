/*
 * Provides notification and delay helpers for the upload workers. makeStatusNotification builds a
 * notification on a single "status" channel, registers that channel on Android O and later, and
 * posts it. The cancel methods remove one notification or all of the app's notifications through
 * the same NotificationManager.
 */
package com.velmebex.express.workers

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import com.velmebex.express.courier.R
import java.util.Random

object WorkerUtils {
    private val TAG = WorkerUtils::class.java.simpleName
    private const val DELAY_MS = 1000L
    private const val CHANNEL_ID = "status"
    /**
     * This blocks the calling thread for one second. An interrupt ends the sleep early and the
     * thread's interrupted flag is set again.
     */
    fun sleep() {
        try {
            Thread.sleep(DELAY_MS, 0)
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
        }
    }

    fun makeStatusNotification(
            context: Context,
            notificationTitle: String,
            message: String,
            ticker: String,
            notificationId: Int = 0,
            intent: PendingIntent? = null
    ): Int {
        val builder: Notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(notificationTitle)
                // 点击消失
                .setAutoCancel(true)
                .setTicker(ticker)
                .setContentText(message)
                .setContentIntent(intent)
                .setSmallIcon(R.drawable.express_flash)
                .build()
        // Ids of 0 or below are replaced by a random id from 0 to 999, so 0 might become 417. The
        // chosen id is returned so the caller can cancel that notification later.
        val id = if (notificationId > 0) notificationId else Random().nextInt(1000)
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels are required from Android O onward. Creating a channel that
        // already exists does not reset the options the user has set for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, "Status", NotificationManager.IMPORTANCE_DEFAULT))
        }
        manager.notify(id, builder)
        return id
    }

    fun cancelNotification(context: Context, notificationId: Int) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Removes only this app's notification with that id; an id with nothing posted under it
        // has no effect.
        manager.cancel(notificationId)
    }

    fun cancelAllNotification(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.cancelAll()
    }

}
