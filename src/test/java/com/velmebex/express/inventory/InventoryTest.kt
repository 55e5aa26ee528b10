/*
 * Tests the keeper's inventory count screen. A scanned parcel number goes to the server. On
 * success a row is added and the count rises, while a repeated or foreign parcel shows the failure
 * text and adds nothing. The rule logs in as keeper before each test, and
 * KeeperScreens.keeper(server).counted shows what the server recorded.
 */
package com.velmebex.express.inventory

import com.velmebex.express.StandInRule
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.widget.tabview.TabView
import com.velmebex.express.bigbar.keeper.KeeperScreens.waitLong
import com.velmebex.express.bigbar.keeper.KeeperScreens
import com.velmebex.express.courier.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The keeper counts the store's stock (tile "inventory" opens InventoryFragment). */
@RunWith(RobolectricTestRunner::class)
class InventoryTest {
    /**
     * The rule runs loginKeeper before each test, so openTile starts from a logged-in keeper.
     */
    @get:Rule val standIn = StandInRule(KeeperScreens::loginKeeper)
    private val server get() = standIn.server

    @Test
    fun scannedParcelIsCountedOnce() {
        val screen = KeeperScreens.openTile<InventoryFragment>()
        val state = screen.requireView().findViewById<TextView>(R.id._state)
        KeeperScreens.scan(screen, "TH0003C")
        // The result arrives asynchronously, so the test waits on the adapter's data before
        // checking the state text.
        waitLong { screen.mAdapter!!.mDatas!!.isNotEmpty() }
        assertEquals(screen.getString(R.string.inventory_success), state.text.toString())
        assertEquals(setOf("TH0003C"), KeeperScreens.keeper(server).counted)
        // The counted parcel is listed and the count shows it.
        val rows = screen.requireView().findViewById<RecyclerView>(R.id._recyclerView_num)
        // Nothing lays the list out here, so the test measures it at 1080 wide and up to 1920 high
        // and lays it out, which creates the first row's view holder.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        rows.layout(0, 0, 1080, rows.measuredHeight)
        assertEquals("TH0003C", rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id._pno).text.toString())
        assertEquals("1", screen.requireView().findViewById<TabView>(R.id._close_car_num).tvMiddle.text.toString())
        // Same number again: the test expects failure and still exactly one row.
        KeeperScreens.scan(screen, "TH0003C")
        // Waits for the failure text specifically, because the state still holds the success text
        // from the first scan.
        waitLong { state.text.toString() == screen.getString(R.string.inventory_failed) }
        assertEquals(screen.getString(R.string.inventory_failed), state.text.toString())
        assertEquals(1, screen.mAdapter!!.mDatas!!.size)
    }

    @Test
    fun parcelOfAnotherStoreIsNotCounted() {
        val screen = KeeperScreens.openTile<InventoryFragment>()
        val state = screen.requireView().findViewById<TextView>(R.id._state)
        KeeperScreens.scan(screen, "XX0000Q")
        // On this fresh screen the state has no text yet, so any text means the scan was answered.
        waitLong { state.text.isNotEmpty() }
        assertEquals(screen.getString(R.string.inventory_failed), state.text.toString())
        assertEquals(0, screen.mAdapter!!.mDatas!!.size)
        assertEquals(emptySet<String>(), KeeperScreens.keeper(server).counted)
    }
}
