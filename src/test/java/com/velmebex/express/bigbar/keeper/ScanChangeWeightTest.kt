package com.velmebex.express.bigbar.keeper

import com.velmebex.express.StandInRule
import android.widget.ListView
import com.velmebex.express.bigbar.adapter.ChangeWeightAdapter
import com.velmebex.express.bigbar.keeper.KeeperScreens.waitLong as waitFor
import com.velmebex.express.courier.R
import com.velmebex.express.task.data.WeightData
import com.velmebex.express.weight.KeeperChangeWeightFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Pending until ScanChangeWeightFragment builds (it waits for tipsoff.ChooseTipsScanFragment). Job 42: the keeper re-weighs a parcel (tile "fucheng" opens ScanChangeWeightFragment, a row opens KeeperChangeWeightFragment). */
@RunWith(RobolectricTestRunner::class)
class ScanChangeWeightTest {
    @get:Rule val standIn = StandInRule(KeeperScreens::loginKeeper)
    private val server get() = standIn.server

    /** Scans the parcel, then taps its weight as the row does: the weight screen opens for it. */
    private fun openWeighing(): Pair<ScanChangeWeightFragment, KeeperChangeWeightFragment> {
        val screen = KeeperScreens.openTile<ScanChangeWeightFragment>()
        screen.scanResult("TH0002B", true)
        waitFor { screen.scanList.isNotEmpty() }
        assertEquals("server saw ${server.paths()}", 1, screen.scanList.size)
        val list = screen.requireView().findViewById<ListView>(R.id.lv_change)
        (list.adapter as ChangeWeightAdapter).changeWeightListener!!.changeWeight(0)
        return screen to KeeperScreens.find<KeeperChangeWeightFragment>(screen.requireActivity())
    }

    @Test
    fun newWeightIsStoredAndShownInTheList() {
        val (screen, weighing) = openWeighing()
        // What the weight and size dialogs hand over once the keeper has typed 2.5 kg and 30 x 20 x 10 cm.
        weighing.changeWeight(WeightData(2500, 10, 20, 30), false)
        waitFor { screen.scanList[0].store_keeper_weight == 2500 }
        assertEquals(2500, screen.scanList[0].store_keeper_weight)
        assertEquals(2500, KeeperScreens.keeper(server).parcels["TH0002B"]!!.keeperWeight)
    }

    @Test
    fun weightOverTheLimitIsRefused() {
        val (screen, weighing) = openWeighing()
        weighing.changeWeight(WeightData(60000, 10, 20, 30), false)
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("The weight is over 50 kg", ShadowToast.getTextOfLatestToast())
        assertNull(KeeperScreens.keeper(server).parcels["TH0002B"]!!.keeperWeight)
        assertNull(screen.scanList[0].store_keeper_weight)
    }
}
