package com.velmebex.express.bigbar.keeper.open

import com.velmebex.express.StandInRule
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.express.bigbar.keeper.ParcelListFragment
import com.velmebex.express.bigbar.keeper.SearchPackFragment
import com.velmebex.widget.tabview.TabView
import com.velmebex.express.bigbar.keeper.KeeperScreens.waitLong
import com.velmebex.express.bigbar.keeper.KeeperScreens
import com.velmebex.express.courier.R
import com.velmebex.widget.dialog.HintDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The keeper opens a sealed bag (tile "open": bag number, then the parcels scanned out of it) or looks one up (tile "pack_search"). */
@RunWith(RobolectricTestRunner::class)
class OpenBagTest {
    @get:Rule val standIn = StandInRule(KeeperScreens::loginKeeper)
    /**
     * A getter, so each read takes the rule's server for the running test.
     */
    private val server get() = standIn.server

    /** Scans the bag number on the prepare screen and starts opening: the open screen lists the bag's parcels. */
    private fun startOpening(): OpenFragment {
        val entry = KeeperScreens.openTile<OpenScanFragment>()
        // The prepare screen lives in the same activity as the entry tile, so it is looked up
        // there rather than started.
        val prepare = KeeperScreens.find<OpenPrepareFragment>(entry.requireActivity())
        KeeperScreens.scan(prepare, "P00001")
        val start = prepare.requireView().findViewById<TextView>(R.id.startOpen)
        // The start button becomes enabled only after the bag scan's answer arrives; clicking
        // earlier would race that answer.
        waitLong { start.isEnabled }
        start.performClick()
        return KeeperScreens.find<OpenFragment>(entry.requireActivity())
    }

    @Test
    fun allParcelsScannedOpensTheBag() {
        val open = startOpening()
        // Both of the bag's two parcels are scanned before completing, so no question should be
        // asked.
        KeeperScreens.scan(open, "TH0001A")
        KeeperScreens.scan(open, "TH0002B")
        open.requireView().findViewById<TextView>(R.id.completeOpen).performClick()
        waitLong { open.requireActivity().isFinishing }
        assertTrue(open.requireActivity().isFinishing)
        // The server keeps the parcels in scan order for the opened bag and drops the bag from
        // packs.
        assertEquals(listOf("TH0001A", "TH0002B"), KeeperScreens.keeper(server).opened["P00001"])
        assertFalse(KeeperScreens.keeper(server).packs.containsKey("P00001"))
    }

    /**
     * Reads a hint dialog's message from the common library's layout; both dialogs in the next
     * test are told apart by it.
     */
    private fun message(dialog: HintDialog) =
        dialog.hintView.findViewById<TextView>(com.velmebex.common.R.id.hint_message).text.toString()

    @Test
    fun parcelLeftInTheBagIsAskedAboutThenOpenedOnConfirm() {
        val open = startOpening()
        KeeperScreens.scan(open, "TH0001A")
        open.requireView().findViewById<TextView>(R.id.completeOpen).performClick()
        // With TH0002B unscanned, completing asks locally first, and the bag is still unopened on
        // the server.
        val ask = ShadowDialog.getLatestDialog() as HintDialog
        assertEquals(open.getString(R.string.notCompleteOpen), message(ask))
        assertTrue(KeeperScreens.keeper(server).packs.containsKey("P00001"))

        // Confirming sends the bag; the server asks again about the parcel left in it, and the retry opens it anyway.
        ask.hintView.findViewById<TextView>(com.velmebex.common.R.id.btn_right).performClick()
        // The wait keys on the message prefix because the first dialog may still be the latest one
        // until the server's answer replaces it.
        waitLong { (ShadowDialog.getLatestDialog() as? HintDialog)?.let { message(it).startsWith("Not scanned yet") } == true }
        val retry = ShadowDialog.getLatestDialog() as HintDialog
        assertEquals("Not scanned yet: TH0002B. Open the bag anyway?", message(retry))
        assertTrue(KeeperScreens.keeper(server).packs.containsKey("P00001"))
        // On the server's dialog the retry is the left button, whereas the first dialog was
        // confirmed with the right one.
        retry.hintView.findViewById<TextView>(com.velmebex.common.R.id.btn_left).performClick()
        waitLong { open.requireActivity().isFinishing }
        // Only the scanned parcel is recorded against the opened bag.
        assertEquals(listOf("TH0001A"), KeeperScreens.keeper(server).opened["P00001"])
    }

    /** The bag search shows the bag's number, stores and parcel count; tapping the count lists the bag's parcels. */
    @Test
    fun searchedBagShowsItsParcels() {
        val search = KeeperScreens.openTile<SearchPackFragment>()
        KeeperScreens.scan(search, "P00001")
        val view = search.requireView()
        val count = view.findViewById<TabView>(R.id.parcelNumbers)
        // Waits until the count tab is shown and carries the server's count of 2, since its text
        // is filled in only after the answer arrives.
        waitLong { count.isShown && count.tvMiddle.text.toString() == "2" }
        assertEquals("server saw ${server.paths()}", "2", count.tvMiddle.text.toString())
        assertEquals("P00001", view.findViewById<TabView>(R.id.packNo).tvMiddle.text.toString())
        assertEquals("Bangkok Hub", view.findViewById<TabView>(R.id.packAddress).tvMiddle.text.toString())
        count.performClick()
        // The parcel list is not hosted by the search activity, so it is built from what that
        // activity started.
        val list = KeeperScreens.open<ParcelListFragment>(KeeperScreens.startedFor<ParcelListFragment>(search.requireActivity()))
        val rows = list.requireView().findViewById<RecyclerView>(R.id.parcelList)
        // Measures and lays out the RecyclerView at 1080 wide and at most 1920 high. Without a
        // layout pass no view holders exist, and findViewHolderForAdapterPosition would return
        // null.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        rows.layout(0, 0, 1080, rows.measuredHeight)
        assertEquals(listOf("TH0001A", "TH0002B"), (0..1).map {
            rows.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.pno).text.toString() })
    }
}
