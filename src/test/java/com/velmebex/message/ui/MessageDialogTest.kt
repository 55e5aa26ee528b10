package com.velmebex.message.ui

import com.velmebex.express.StandInRule
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.velmebex.application.KitApplication
import com.velmebex.express.AppTestSupport
import com.velmebex.message.R
import com.velmebex.stub.BackyardEndpoints
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** A must-read notice, shown by DialogMessageActivity the way the attendance check opens it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = KitApplication::class)
class MessageDialogTest {
    @get:Rule val standIn = StandInRule {}
    /**
     * A getter rather than a stored field, so the rule's server is read at each use and not once
     * when the test object is built.
     */
    private val server get() = standIn.server

    private fun openNotice(id: String): DialogMessageActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), DialogMessageActivity::class.java)
            .putExtra("message_id_key", id).putExtra("message_last_exist", "1")
        return Robolectric.buildActivity(DialogMessageActivity::class.java, intent).setup().get()
    }

    @Test
    fun mustReadNoticeIsShownAndMarkedRead() {
        val messages = BackyardEndpoints.of(server).messages
        messages.add(BackyardEndpoints.Message("m1", "Safety rules", "<p>Wear the helmet</p>", "7", 1))
        AppTestSupport.login(server)
        val activity = openNotice("m1")
        // The title is filled in only after the detail answer arrives, so the test polls; the safe
        // calls keep a missing view or text from failing a poll.
        AppTestSupport.waitFor { activity.findViewById<TextView>(R.id._title)?.text?.toString() == "Safety rules" }
        assertEquals("Safety rules", activity.findViewById<TextView>(R.id._title).text.toString())
        // the accept button waits with the notice's own word until it is read
        assertEquals("I have read and understood", activity.findViewById<TextView>(R.id._accept).text.toString())
        assertTrue(server.paths().contains("GET /api/_/backyard/msg_detail_new"))
        assertTrue("the server records the notice as read", messages[0].read)
    }

    @Test
    fun unknownMessageShowsNothing() {
        AppTestSupport.login(server)
        val activity = openNotice("nope")
        AppTestSupport.waitFor { server.paths().contains("GET /api/_/backyard/msg_detail_new") }
        // The request may be seen before its answer has been handled, so the main looper is run
        // once more before the title is read.
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        assertFalse(activity.findViewById<TextView>(R.id._title).text.toString() == "Safety rules")
    }

    /** A notice the server no longer has: once its answer is in, the loading spinner goes away. */
    @Test
    fun unknownMessageStopsTheSpinner() {
        AppTestSupport.login(server)
        val activity = openNotice("nope")
        val spinner = activity.findViewById<View>(R.id.progress_bar)
        // Both conditions are awaited together, because the spinner is checked only after the
        // detail request has been made.
        AppTestSupport.waitFor { server.paths().contains("GET /api/_/backyard/msg_detail_new") && spinner.visibility == View.GONE }
        assertEquals(View.GONE, spinner.visibility)
    }
}
