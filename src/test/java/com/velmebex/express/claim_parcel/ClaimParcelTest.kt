package com.velmebex.express.claim_parcel

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.velmebex.express.AppTestSupport
import com.velmebex.express.courier.R
import com.velmebex.express.main.CourierShellActivity
import com.velmebex.stub.CourierServer
import com.velmebex.widget.tabview.TabView
import me.yokeyword.fragmentation.SupportActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Job 31 (claim an unlabelled parcel) from the courier's "claim_parcel" tile: ClaimParcelFragment takes the
 * headless-parcel label, the server tells where it was found (headless/{hno}/find_area), and the claim form opens in
 * a new shell with that area.
 */
@RunWith(RobolectricTestRunner::class)
class ClaimParcelTest {
    private lateinit var server: CourierServer

    @Before
    fun logIn() {
        server = AppTestSupport.startServer()
        AppTestSupport.login(server)
    }

    @After
    fun stopServer() = server.stop()

    private fun open(): SupportActivity = Robolectric.buildActivity(CourierShellActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), CourierShellActivity::class.java)
            .putExtra("fragment_class_name", ClaimParcelFragment::class.java.canonicalName)).setup().get()

    /** A label typed on the manual-entry screen comes back to the scan screen as its result. */
    private fun enter(activity: SupportActivity, code: String) =
        activity.topFragment.onFragmentResult(121, Activity.RESULT_OK, Bundle().apply { putString("expressid", code) })

    @Test
    fun scannedLabelOpensTheClaimFormWithTheArea() {
        val activity = open()
        enter(activity, "HL000123")
        var next: Intent? = null
        AppTestSupport.waitFor { next = next ?: shadowOf(activity).nextStartedActivity; next != null }
        assertEquals(ClaimFragment::class.java.canonicalName, next!!.getStringExtra("fragment_class_name"))
        val params = next!!.getBundleExtra("params")!!
        assertEquals("HL000123", params.getString("packNubm"))

        val claim = Robolectric.buildActivity(CourierShellActivity::class.java, next).setup().get()
        assertEquals("TH01010101", claim.findViewById<TabView>(R.id.tab_discovery_area).tvMiddle.text.toString())
    }

    @Test
    fun anInvalidLabelIsRefusedAndNothingOpens() {
        val activity = open()
        enter(activity, "HL12")
        AppTestSupport.waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Invalid headless number: HL12", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
