package com.velmebex.express.bigbar.keeper

import com.velmebex.express.StandInRule
import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.velmebex.express.AppTestSupport
import com.velmebex.express.courier.R
import com.velmebex.widget.tabview.TabView
import me.yokeyword.fragmentation.SupportActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import com.velmebex.express.main.MainPartSupport
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/**
 * Job 29 (change an address and reprint the label) from the courier's "change_address" tile: the scanned package
 * code is looked up (parcels/{code}/scavenging_address) and the parcel's sender and receiver are shown for editing.
 */
@RunWith(RobolectricTestRunner::class)
class ChangeAddressTest {
    @get:Rule val standIn = StandInRule()
    private val server get() = standIn.server

    private fun open() = MainPartSupport.openInShell(ScanChangeAddressFragment::class.java)

    private fun enter(activity: SupportActivity, code: String) =
        activity.topFragment.onFragmentResult(121, Activity.RESULT_OK, Bundle().apply { putString("expressid", code) })

    @Test
    fun scannedCodeShowsTheParcelAndItsAddresses() {
        val activity = open()
        enter(activity, "PKGBC1A")
        AppTestSupport.waitFor { activity.findViewById<TabView>(R.id.parcelNumber).tvMiddle.text.isNotEmpty() }
        assertEquals("TH01011ABC1A", activity.findViewById<TabView>(R.id.parcelNumber).tvMiddle.text.toString())
        assertEquals("PKGBC1A", activity.findViewById<TabView>(R.id.tbOrderId).tvMiddle.text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.receiverAddress).visibility)
        val receiver = activity.findViewById<View>(R.id.receiverAddress).findViewById<TextView>(R.id.contactsName)
        assertTrue(receiver.text.toString().startsWith("Ananda Wong"))
        assertTrue(server.paths().any { it.startsWith("GET /api/courier/v1/parcels/PKGBC1A/scavenging_address") })
    }

    @Test
    fun unknownCodeIsRefusedAndNothingIsShown() {
        val activity = open()
        enter(activity, "PKG0000")
        AppTestSupport.waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Parcel not found: PKG0000", ShadowToast.getTextOfLatestToast())
        assertEquals("", activity.findViewById<TabView>(R.id.parcelNumber).tvMiddle.text.toString())
    }
}
