package com.velmebex.express.bigbar.courier

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.express.AppTestSupport
import com.velmebex.express.courier.R
import com.velmebex.express.main.CourierShellActivity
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * Searching a parcel from the courier's "chajian" tile: the tile opens SearchParcelFragment in
 * CourierShellActivity; a parcel number is looked up on the courier server stand-in and the screen shows the parcel.
 * Also the manual entry of a parcel number (InputOrderIdUploadFragment), which every scan screen offers.
 * Screens are named by class name, as the tile does, so the test compiles whatever part of the app is built.
 */
@RunWith(RobolectricTestRunner::class)
class SearchParcelTest {
    private lateinit var server: CourierServer

    @Before
    fun pointAppAtStandInAndLogIn() {
        server = AppTestSupport.startServer()
        AppTestSupport.login(server)
    }

    @After
    fun stopServer() = server.stop()

    private fun waitFor(done: () -> Boolean) = AppTestSupport.waitFor(done)

    /** Opens a screen the way the big-bar tiles do: CourierShellActivity with the fragment's class name. */
    private fun open(fragment: String, params: Bundle? = null): Activity {
        val intent = Intent(RuntimeEnvironment.getApplication(), CourierShellActivity::class.java)
            .putExtra("fragment_class_name", fragment)
        params?.let { intent.putExtra("params", it) }
        return Robolectric.buildActivity(CourierShellActivity::class.java, intent).setup().get()
    }

    private fun middle(activity: Activity, tabId: Int): String =
        activity.findViewById<View>(tabId).findViewById<TextView>(R.id.tv_middle).text.toString()

    @Test
    fun searchShowsTheParcelAndItsRoute() {
        val screen = open(SEARCH, Bundle().apply { putString("parcel_no", "TH01011ABC1A") })
        waitFor { screen.findViewById<View>(R.id.clContent).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.clContent).visibility)
        assertEquals("TH01011ABC1A", middle(screen, R.id.baseInfoText))
        assertTrue(screen.findViewById<TextView>(R.id.receiverInfo).text.contains("Ananda Wong"))
        assertTrue(screen.findViewById<TextView>(R.id.senderInfo).text.contains("Somchai Jaidee"))
        assertEquals(1, screen.findViewById<RecyclerView>(R.id.routeRecyclerView).adapter!!.itemCount)
        assertTrue(server.paths().contains("GET /api/courier/v1/parcels/TH01011ABC1A/find_v0"))
        // A parcel of the courier's own delivery tasks is found too, with its receiver and where it is.
        val own = open(SEARCH, Bundle().apply { putString("parcel_no", "TH0001A1") })
        waitFor { own.findViewById<View>(R.id.clContent).visibility == View.VISIBLE }
        assertTrue(own.findViewById<TextView>(R.id.receiverInfo).text.contains("Malee Srisuk"))
        assertEquals(1, own.findViewById<RecyclerView>(R.id.routeRecyclerView).adapter!!.itemCount)
    }

    @Test
    fun unknownParcelShowsTheServersRefusalAndNoParcel() {
        val screen = open(SEARCH, Bundle().apply { putString("parcel_no", "TH0000NOSUCH") })
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Parcel not found: TH0000NOSUCH", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, screen.findViewById<View>(R.id.clContent).visibility)
    }

    @Test
    fun manualEntryWithoutANumberShowsTheHintAndSendsNothing() {
        val screen = open(MANUAL_ENTRY, Bundle().apply { putBoolean("isNoTh", true) })
        val before = server.paths().size
        val confirm = screen.findViewById<TextView>(R.id.tv_input_confrim)
        // Without a category and a photo the confirm button stays disabled.
        assertFalse(confirm.isEnabled)
        confirm.isEnabled = true
        confirm.performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(ShadowDialog.getLatestDialog()?.isShowing == true)
        assertEquals(before, server.paths().size)
        assertFalse(server.paths().any { it.contains("manual_import/photo_upload") })
    }

    companion object {
        const val SEARCH = "com.velmebex.express.bigbar.courier.SearchParcelFragment"
        const val MANUAL_ENTRY = "com.velmebex.express.bigbar.InputOrderIdUploadFragment"
    }
}
