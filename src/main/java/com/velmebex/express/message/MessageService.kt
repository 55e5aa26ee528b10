/*
 * Receives Firebase Cloud Messaging pushes and token refreshes. onMessageReceived turns the data
 * map into a FlashMessageData and branches on its category. A bg_work message whose content is
 * upload_log zips the logs folder and uploads it to Firebase Storage. Any other category may raise
 * a notification and then goes to playCategorySound, which tells the shared listener and plays a
 * sound through playSound. Each playSound call releases the previous SoundPool before building a
 * new one.
 */
package com.velmebex.express.message

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import androidx.core.app.NotificationCompat
import com.velmebex.core.app.ExpressApplication
import com.velmebex.resource.R as AppResources
import com.velmebex.express.configuration.ConfigurationReader
import com.velmebex.express.user.UserDataServiceFileImpl
import com.velmebex.message.data2.FlashMessageData
import com.velmebex.zip.ZipUtil
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.storage.FirebaseStorage
import java.io.File
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class MessageService : FirebaseMessagingService() {
    private val TAG = "MessageService"

    private var soundPool: SoundPool? = null

    interface Listener {
        fun onRecieve()
    }

    /**
     * The listener hears about every message that reaches this method, even one with no category
     * or an unknown one; only "1", "2" and "3" play a sound.
     */
    private fun playCategorySound(message: FlashMessageData) {
        listener?.onRecieve()
        message.message_category ?: return
        when (message.message_category) {
            "1" -> {//新任务，
                playSound(AppResources.raw.new_receive_task)
            }
            "2" -> {//转寄收件
                playSound(AppResources.raw.receive_forward_task)
            }
            "3" -> {//转寄派件
                playSound(AppResources.raw.send_forward_task)
            }
        }
    }


    companion object {
        /**
         * Because it lives in the companion, one listener is shared by every instance of the
         * service and stays set until it is replaced.
         */
        var listener: Listener? = null
    }
    private fun reset() {
    }


    /**
     * map>data: {} 可以是message数据
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // The sender must be present
        remoteMessage.from!!

        // Check if message contains a data payload.
        if (remoteMessage.data.isNotEmpty()) {
            val message = FlashMessageData(remoteMessage.data!!)
            // 后台工作
            when (message.message_category) {
                "bg_work" -> {
                    when (message.message_content) {
                        "upload_log" -> {
                            var storage = FirebaseStorage.getInstance();
                            var storageRef = storage.reference;
                            // Zipping and uploading run in a GlobalScope coroutine, so
                            // onMessageReceived returns without waiting for them.
                            GlobalScope.launch {
                                val logsDir = applicationContext.getExternalFilesDir("logs")
                                if (logsDir != null) {
                                    // The archive sits next to the folder: a folder at
                                    // .../files/logs gives .../files/logs.zip.
                                    val outPath = logsDir.absolutePath + "" + ".zip"
                                    val logsDirPath = logsDir.absolutePath
                                    ZipUtil.zipFolder(logsDirPath, outPath);
                                    val file = Uri.fromFile(File(outPath))
                                    // The upload path is logs/<staff_info_id>/logs.zip, using _
                                    // when there is no user info or no staff id.
                                    val logsRef = storageRef.child("logs/${UserDataServiceFileImpl.getInstance().userInfo?.staff_info_id
                                            ?: "_"}/${file.lastPathSegment}")
                                    val uploadTask = logsRef.putFile(file)
                                    // The zip is deleted only after a successful upload.
                                    uploadTask.addOnSuccessListener { taskSnapshot ->
                                        // 删除文件
                                        File(outPath).delete()
                                    }
                                }
                            }
                        }
                        else -> System.out.println(message.message_content)
                    }
                }
            // 显示通知/播放音频
                else -> {
                    // A notification is shown only when Foreground.get() reports isBackground; the
                    // sound below plays either way.
                    if (Foreground.get().isBackground) {
                        showNotification(message)
                    }
                    playCategorySound(message)
                }
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.notification != null) {
            // The notification body may be absent
            remoteMessage.notification?.body
        }

        // Set after every message, whatever its payload.
        ConfigurationReader.isDirty = true
    }


    override
    fun onNewToken(token: String) {
        super.onNewToken(token)

        MessageTokenRegister.sendRegistrationToServer(token)

    }

    @SuppressLint("NewApi")
    fun playSound(rawId: Int) {
        soundPool?.release()
        val mAudioManager = ExpressApplication.instance().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        val MaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // Raises music volume to half of max when it is below that, and never lowers it. With max
        // 15 and current 5, 15/5.0 = 3 > 2, so volume becomes 15/2 = 7; current 8 gives 1.875 and
        // is left alone. A muted stream is also set to half.
        if (currentVolume != 0) {
            if (MaxVolume / (currentVolume * 1.0) > 2) {
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, MaxVolume / 2, AudioManager.FLAG_PLAY_SOUND)
            }
        } else {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, MaxVolume / 2, AudioManager.FLAG_PLAY_SOUND)
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            soundPool = android.media.SoundPool.Builder().setMaxStreams(1).setAudioAttributes(
                    AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_MUSIC).build()).build()
        } else {
            soundPool = SoundPool(1, AudioManager.STREAM_MUSIC, 0)
        }
        // Loading is asynchronous, so playback starts from the load-complete callback.
        soundPool?.load(ExpressApplication.instance(), rawId, 1)
        soundPool?.setOnLoadCompleteListener { pool, sampleId, status ->
            pool.play(1, 1f, 1f, 0, 0, 1.0f)
        }
    }


    /**
     * Create and show a simple notification containing the received FCM message.
     */
    private fun showNotification(message: FlashMessageData) {
        // The target activity is named by class; CLEAR_TOP removes any activities above an
        // existing instance of it.
        val intent = Intent()
                .setClassName(packageName, "com.velmebex.express.main.ExpressActivity")

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

        // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras.
        val pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT)

        val notificationBuilder = NotificationCompat.Builder(this, "message")
                .setSmallIcon(AppResources.drawable.app_icon)
                .setLargeIcon(BitmapFactory.decodeResource(resources, AppResources.drawable.app_icon))
                .setContentText(message.message_content)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
        if (!TextUtils.isEmpty(message.message_title)) {
            notificationBuilder.setContentTitle(message.message_title)
        }

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from Android O; creating "message" again with the same ID does not
        // make a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                    NotificationChannel("message", "Messages", NotificationManager.IMPORTANCE_DEFAULT))
        }

        // A fixed ID means each new notification replaces the previous one instead of stacking.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build())
    }
}
