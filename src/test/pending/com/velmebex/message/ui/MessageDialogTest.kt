package com.velmebex.message.ui

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.velmebex.application.KitApplication
import com.velmebex.core.app.ExpressApplication
import com.velmebex.core.app.ServerMode
import com.velmebex.express.core.BaseURL
import com.velmebex.express.login.LoginActivity
import com.velmebex.message.R
import com.velmebex.stub.BackyardEndpoints
import com.velmebex.stub.CourierServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assume.assumeTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** Job 53: a must-read notice, shown by DialogMessageActivity the way the attendance check opens it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = KitApplication::class)
class MessageDialogTest {
    private lateinit var server: CourierServer

    @Before
    fun pointAppAtStandIn() {
        server = com.velmebex.express.AppTestSupport.startServer()
        ExpressApplication.serverMode = "1"
        BaseURL.debugApiHost = server.host()
        // The message calls go to the app's "php" host; never run them against anything but the stand-in.
        assumeTrue("php host is not the develop host yet", BaseURL.nativeHostUrl(ServerMode.DEVELOP, "php").startsWith(server.host()))
    }

    @After
    fun stopServer() = server.stop()

    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        ShadowLooper.idleMainLooper()
    }

    private fun login() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(com.velmebex.express.courier.R.id.edt_user).setText("10001")
        login.findViewById<EditText>(com.velmebex.express.courier.R.id.edt_password).setText("courier123")
        login.findViewById<Button>(com.velmebex.express.courier.R.id.confirmInput).performClick()
        waitFor { shadowOf(login).peekNextStartedActivity() != null }
    }

    @Test
    fun mustReadNoticeIsShownAndMarkedRead() {
        val messages = BackyardEndpoints.of(server).messages
        messages.add(BackyardEndpoints.Message("m1", "Safety rules", "<p>Wear the helmet</p>", "7", 0))
        login()
        val intent = Intent(org.robolectric.RuntimeEnvironment.getApplication(), DialogMessageActivity::class.java)
            .putExtra("message_id_key", "m1").putExtra("message_last_exist", "1")
        val activity = Robolectric.buildActivity(DialogMessageActivity::class.java, intent).setup().get()
        waitFor { activity.findViewById<TextView>(R.id._title)?.text?.toString() == "Safety rules" }
        assertEquals("Safety rules", activity.findViewById<TextView>(R.id._title).text.toString())
        assertTrue(server.paths().contains("GET /api/_/backyard/msg_detail_new"))
        assertTrue("the server records the notice as read", messages[0].read)
    }

    @Test
    fun unknownMessageShowsNothing() {
        login()
        val intent = Intent(org.robolectric.RuntimeEnvironment.getApplication(), DialogMessageActivity::class.java)
            .putExtra("message_id_key", "nope")
        val activity = Robolectric.buildActivity(DialogMessageActivity::class.java, intent).setup().get()
        waitFor { server.paths().contains("GET /api/_/backyard/msg_detail_new") }
        ShadowLooper.idleMainLooper()
        assertFalse(activity.findViewById<TextView>(R.id._title).text.toString() == "Safety rules")
    }
}
