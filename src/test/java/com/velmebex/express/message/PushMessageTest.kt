/*
 * Exercises the push service by calling its callbacks directly on a service Robolectric builds and
 * creates. Each test then checks one of four places: the server's record, the shadow notification
 * manager, the service's sound pool, or the storage folder the upload writes to. The server starts
 * in setUp and stops in tearDown for every test. State with no public accessor is read through
 * reflection: the server's parts list, the service's soundPool field and FirebaseStorage's root
 * folder.
 */
package com.velmebex.express.message

import android.app.Notification
import android.app.NotificationManager
import android.media.SoundPool
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.storage.FirebaseStorage
import com.velmebex.express.AppTestSupport
import com.velmebex.express.configuration.ConfigurationReader
import com.velmebex.express.courier.R
import com.velmebex.stub.BackgroundEndpoints
import com.velmebex.stub.CourierServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.zip.ZipFile

/** FCM push (MessageService): a new token is registered for the staff, a message is notified, upload_log sends the logs. */
@RunWith(RobolectricTestRunner::class)
class PushMessageTest {
    private lateinit var server: CourierServer
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server = AppTestSupport.startServer()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Each call builds and creates a new service; onStartCommand is never run.
     */
    private fun service() = Robolectric.buildService(MessageService::class.java).create().get()

    /**
     * Builds a data-only message. A from entry is added first, then each pair in order as data.
     */
    private fun push(vararg data: Pair<String, String>) = RemoteMessage.Builder("100000000000@fcm.googleapis.com")
        .addData("from", "100000000000").apply { data.forEach { addData(it.first, it.second) } }.build()

    /**
     * Reads the server's private parts list and takes the first BackgroundEndpoints in it. This
     * works only while the field is named parts and holds a List.
     */
    private fun tokens() = server.javaClass.getDeclaredField("parts").let { f ->
        f.isAccessible = true
        (f.get(server) as List<*>).filterIsInstance<BackgroundEndpoints>().first().deviceTokens
    }

    @Test
    fun newTokenIsRegisteredForTheLoggedInStaff() {
        // Before login there is no session: the token is not sent.
        service().onNewToken("token-before-login")
        // The login happens between the two tokens, so only the second one has a session to be
        // sent under.
        AppTestSupport.login(server)
        service().onNewToken("fcm-token-1")
        // Registration is asynchronous, so the test polls until the server holds a token.
        AppTestSupport.waitFor { tokens().isNotEmpty() }
        // A single entry, for staff 10001, shows the pre-login token was never stored.
        assertEquals(mapOf(10001L to "fcm-token-1"), tokens())
        // Also checks that no device_token request body carried the pre-login token.
        assertTrue(server.calls.filter { it.path.endsWith("account/device_token") }.none { "token-before-login" in it.body })
    }

    @Test
    fun messageInTheBackgroundIsNotifiedWithItsSound() {
        val service = service()
        service.onMessageReceived(push("message_id" to "m1", "message_title" to "New task", "message_category" to "1",
            "message_content" to "Pick up 3 parcels at Silom", "open_path" to ""))
        // Reads the notification posted with id 0.
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(0)
        assertEquals("New task", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Pick up 3 parcels at Silom", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // soundPool is private, so it is read by reflection.
        val pool = MessageService::class.java.getDeclaredField("soundPool").apply { isAccessible = true }.get(service) as SoundPool
        // A shadow SoundPool loads nothing by itself. Reporting the sound as loaded lets a play
        // that waits on the load go ahead, and wasResourcePlayed then checks the sound was played.
        shadowOf(pool).notifyResourceLoaded(R.raw.new_receive_task, true)
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.new_receive_task))
    }

    /** A message without a title or an open path is notified with its text alone. */
    @Test
    fun messageWithoutATitleIsNotifiedWithItsText() {
        service().onMessageReceived(push("message_category" to "1", "message_content" to "Pick up 2 parcels at Sathorn"))
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(0)
        assertEquals("Pick up 2 parcels at Sathorn", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The title extra is absent (null), not an empty string.
        assertEquals(null, n.extras.getCharSequence(Notification.EXTRA_TITLE))
    }

    /** A push whose notification part has a title and no text is taken like any other: the settings are read again. */
    @Test
    fun notificationWithATitleAndNoTextIsTaken() {
        // The flag is cleared first, so the assertion below proves this message set it.
        ConfigurationReader.isDirty = false
        // Built from a raw Bundle, so the gcm.n.* keys of the notification part can be set
        // directly without going through the Builder.
        service().onMessageReceived(RemoteMessage(Bundle().apply {
            putString("from", "100000000000")
            putString("gcm.n.e", "1")
            putString("gcm.n.title", "Route changed")
        }))
        assertTrue(ConfigurationReader.isDirty)
    }

    @Test
    fun uploadLogPushSendsTheZippedLogs() {
        // getExternalFilesDir gives the app's logs folder, which the upload zips.
        val logs = app.getExternalFilesDir("logs")!!
        File(logs, "app.log").writeText("12:00 scan TH01011A2B3C4")
        // The storage instance writes into a local folder held in its private root field. The
        // uploaded zip is looked for there.
        val bucket = FirebaseStorage::class.java.getDeclaredField("root").apply { isAccessible = true }.get(FirebaseStorage.getInstance())
        // Any zip left from an earlier run is deleted, so exists() below reflects this push only.
        val uploaded = File(bucket as File, "logs/_/logs.zip").apply { delete() }
        service().onMessageReceived(push("message_id" to "m2", "message_title" to "", "message_category" to "bg_work",
            "message_content" to "upload_log", "open_path" to ""))
        // Waits until the zip is in storage and the temporary zip beside the logs folder is gone.
        AppTestSupport.waitFor { uploaded.exists() && !File(logs.path + ".zip").exists() }
        // Entries keep the folder name, so the log file appears as logs/app.log.
        assertTrue(ZipFile(uploaded).use { z -> z.entries().toList().map { it.name } }.contains("logs/app.log"))
        assertFalse(File(logs.path + ".zip").exists())
    }
}
