package com.velmebex.express.bigbar.keeper

import com.velmebex.express.StandInRule
import com.velmebex.express.bigbar.keeper.KeeperScreens.waitLong
import android.widget.TextView
import com.velmebex.express.courier.R
import com.velmebex.express.AppTestSupport
import com.velmebex.express.static_resource_lib.StaticResourceProvider
import com.velmebex.widget.flowlayout.TagFlowLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The keeper holds a parcel in the warehouse (tile "huojianliucang" opens ReserveScanFragment). */
@RunWith(RobolectricTestRunner::class)
class ReserveScanTest {
    @get:Rule val standIn = StandInRule(KeeperScreens::loginKeeper)
    /**
     * A getter, so every read goes to the server of the current test's rule.
     */
    private val server get() = standIn.server

    @Test
    fun markedParcelIsHeldForItsMark() {
        val screen = KeeperScreens.openTile<ReserveScanFragment>()
        KeeperScreens.scan(screen, "TH0003C")
        waitLong { screen.scanList.isNotEmpty() }
        assertEquals("server saw ${server.paths()}", 1, screen.scanList.size)
        assertEquals("TH0003C", screen.scanList[0].pno)
        // No dialog is waited for here: the hold reaches the server directly, which records 2 for
        // TH0003C.
        assertEquals(2, KeeperScreens.keeper(server).detained["TH0003C"])
    }

    @Test
    fun parcelAlreadyHeldIsRefused() {
        // Seeds the server before the screen opens, so the scan meets a parcel already held and
        // the screen must show the refusal.
        KeeperScreens.keeper(server).detained["TH0003C"] = 2
        val screen = KeeperScreens.openTile<ReserveScanFragment>()
        KeeperScreens.scan(screen, "TH0003C")
        waitLong { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Parcel TH0003C is already held", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.scanList.isEmpty())
    }

    /** A parcel with no mark asks for the reason: the config offers every reason the server accepts, and the one tapped is sent. */
    @Test
    fun unmarkedParcelIsHeldForTheReasonChosen() {
        val config = StaticResourceProvider.getFlashStaticResourceDatabase().configItemDao()
        // Blocks until the config table holds 12 marker_category rows for the query arguments
        // given; the dialog below is then expected to show exactly those 12 tags.
        AppTestSupport.waitForRows(12) { config.queryByStype("marker_category", 3, 3) }
        val screen = KeeperScreens.openTile<ReserveScanFragment>()
        KeeperScreens.scan(screen, "TH0001A")
        // Waits for the dialog and also for its tags to be inflated. findViewById can be null
        // before the layout exists, hence the ?: 0 fallback.
        waitLong { ShadowDialog.getLatestDialog() is ReasonDialog && (ShadowDialog.getLatestDialog()
            .findViewById<TagFlowLayout>(R.id.flowMark)?.childCount ?: 0) > 0 }
        val reasons = ShadowDialog.getLatestDialog().findViewById<TagFlowLayout>(R.id.flowMark)
        val texts = (0 until reasons.childCount).map { reasons.getChildAt(it) }
        assertEquals(12, texts.size)
        // Picks the tag by its text, which textOf finds by descending through wrapper views to the
        // TextView.
        texts.first { textOf(it) == "Address incomplete" }.performClick()
        waitLong { screen.scanList.isNotEmpty() }
        // The tapped reason reaches the server as 3 for TH0001A, and only then does the parcel
        // appear in the list.
        assertEquals("server saw ${server.paths()}", 3, KeeperScreens.keeper(server).detained["TH0001A"])
        assertEquals("TH0001A", screen.scanList[0].pno)
    }

    /** The text of a reason tag (the tag view wraps the reason's TextView). */
    private fun textOf(tag: android.view.View): String =
        if (tag is TextView) tag.text.toString() else textOf((tag as android.view.ViewGroup).getChildAt(0))
}
