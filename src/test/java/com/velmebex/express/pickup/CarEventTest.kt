/*
 * Each test logs in as a keeper in logIn, then fills the van event screen through describeEvent.
 * That helper scans the van's proof, waits for the plate the server returns, takes a photo through
 * the popup's camera button and ticks an event-kind radio. The first test submits and checks the
 * fields the server recorded. The second shows that the "other" kind with no note is stopped in
 * the app with a toast, and never sent. NumericAddressShadow is installed for every test through
 * Config.
 */
package com.velmebex.express.pickup

import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import com.velmebex.express.AppTestSupport
import com.velmebex.express.bigbar.keeper.KeeperScreens
import com.velmebex.express.bigbar.keeper.KeeperScreens.waitLong
import com.velmebex.express.courier.R
import com.velmebex.express.upload.NumericAddressShadow
import com.velmebex.stub.CourierServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** The keeper registers an event of a van (keeper menu tile "car_event"): the van's proof, the kind of event, a photo. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NumericAddressShadow::class])
class CarEventTest {
    private lateinit var server: CourierServer

    @Before
    fun logIn() {
        server = AppTestSupport.startServer()
        KeeperScreens.loginKeeper(server)
    }

    @After
    fun stopServer() = server.stop()

    /** Scans the van's proof, takes a photo and picks the kind of event. */
    private fun describeEvent(kind: Int): CarEventFragment {
        val screen = KeeperScreens.openTile<CarEventFragment>()
        KeeperScreens.scan(screen, "BKK0001")
        val plate = screen.requireView().findViewById<TextView>(R.id.carNumber_value)
        // The plate is filled by the proof lookup, which is asynchronous, so the test waits for it
        // before asserting.
        waitLong { plate.text.toString() == "1AB-2345" }
        assertEquals("1AB-2345", plate.text.toString())
        // The add tile offers the camera and the album; the picker's camera takes the picture.
        PickupScreens.clickRow(screen.requireView().findViewById(R.id._phone_recy), 0)
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(R.id.btn_take_photo).performClick()
        AppTestSupport.takePhoto(screen.requireActivity())
        screen.requireView().findViewById<RadioButton>(kind).performClick()
        return screen
    }

    @Test
    fun vanEventIsRegisteredWithItsPhoto() {
        val screen = describeEvent(R.id.car_dump_register)
        val activity = screen.requireActivity()
        val submit = screen.requireView().findViewById<TextView>(R.id.confirmInput_base)
        assertTrue(submit.isEnabled)
        submit.performClick()
        val events = KeeperScreens.keeper(server).carEvents
        // Waits for both the recorded event and the screen closing.
        waitLong { events.isNotEmpty() && activity.isFinishing }
        assertEquals("server saw ${server.paths()}", 1, events.size)
        assertEquals("BKK0001", events[0]["fleet_van_proof_id"])
        // The dump-register radio is sent as abnormal_type 1.
        assertEquals(1, events[0]["abnormal_type"])
        // One image key, for the single photo taken.
        assertEquals(1, (events[0]["image_keys"] as List<*>).size)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun otherEventWithoutANoteIsNotSent() {
        val screen = describeEvent(R.id.car_break_other)
        screen.requireView().findViewById<TextView>(R.id.confirmInput_base).performClick()
        // Idled so the toast is posted before it is read.
        ShadowLooper.idleMainLooper()
        assertEquals(screen.getString(R.string.car_break_note_empty), ShadowToast.getTextOfLatestToast())
        // The proof lookup's path contains "proof", so the filter skips it. Any other
        // fleet/abnormal/ call would mean the event was sent.
        assertFalse(server.paths().any { it.contains("fleet/abnormal/") && !it.contains("proof") })
        assertTrue(KeeperScreens.keeper(server).carEvents.isEmpty())
    }
}
