package com.velmebex.express.inventory

import com.velmebex.express.StandInRule
import android.widget.TextView
import com.velmebex.express.bigbar.keeper.KeeperScreens.waitLong as waitFor
import com.velmebex.express.bigbar.keeper.KeeperScreens
import com.velmebex.express.courier.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 47: the keeper counts the store's stock (tile "inventory" opens InventoryFragment). */
@RunWith(RobolectricTestRunner::class)
class InventoryTest {
    @get:Rule val standIn = StandInRule(KeeperScreens::loginKeeper)
    private val server get() = standIn.server

    @Test
    fun scannedParcelIsCountedOnce() {
        val screen = KeeperScreens.openTile<InventoryFragment>()
        val state = screen.requireView().findViewById<TextView>(R.id._state)
        screen.scanResult("TH0003C", true)
        waitFor { screen.mAdapter!!.mDatas!!.isNotEmpty() }
        assertEquals(screen.getString(R.string.inventory_success), state.text.toString())
        assertEquals(setOf("TH0003C"), KeeperScreens.keeper(server).counted)
        screen.scanResult("TH0003C", true)
        waitFor { state.text.toString() == screen.getString(R.string.inventory_failed) }
        assertEquals(screen.getString(R.string.inventory_failed), state.text.toString())
        assertEquals(1, screen.mAdapter!!.mDatas!!.size)
    }

    @Test
    fun parcelOfAnotherStoreIsNotCounted() {
        val screen = KeeperScreens.openTile<InventoryFragment>()
        val state = screen.requireView().findViewById<TextView>(R.id._state)
        screen.scanResult("XX0000Q", true)
        waitFor { state.text.isNotEmpty() }
        assertEquals(screen.getString(R.string.inventory_failed), state.text.toString())
        assertEquals(0, screen.mAdapter!!.mDatas!!.size)
        assertEquals(emptySet<String>(), KeeperScreens.keeper(server).counted)
    }
}
