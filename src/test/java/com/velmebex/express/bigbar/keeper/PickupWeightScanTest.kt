package com.velmebex.express.bigbar.keeper

import com.velmebex.express.StandInRule
import com.velmebex.express.pickup.PickupScreens
import com.velmebex.express.weight.PickupChangeWeightFragment
import com.velmebex.express.bigbar.keeper.KeeperScreens.waitLong
import com.velmebex.stub.PickupEndpoints
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The courier's menu tile "pick_up_weight" (PickupWeightScanFragment): only parcels the courier collected are weighed again. */
@RunWith(RobolectricTestRunner::class)
class PickupWeightScanTest {
    @get:Rule val standIn = StandInRule()
    private val server get() = standIn.server

    @Before
    fun collectAParcel() {
        PickupEndpoints.of(server).collect(501, "TH0000WG0002", 1000)
    }

    /**
     * A parcel the courier collected and has not weighed again is listed with the weight it was collected with; the list opens
     * its weighing screen by itself (ReceiveWeightAdapter, for a row flagged missing_weighting_enabled), and the corrected
     * weight and size reach the server and come back into the list when that screen closes.
     */
    @Test
    fun aScannedParcelIsWeighedAgain() {
        val screen = KeeperScreens.openTile<PickupWeightScanFragment>()
        KeeperScreens.scan(screen, "TH0000WG0002")
        waitLong { screen.scanList.isNotEmpty() }
        assertEquals("TH0000WG0002", screen.scanList.single().pno)
        assertEquals(1000, screen.scanList[0].exhibition_weight)
        val activity = screen.requireActivity()
        KeeperScreens.find<PickupChangeWeightFragment>(activity)
        assertEquals(1, KeeperScreens.all(activity.supportFragmentManager.fragments).count { it is PickupChangeWeightFragment })
        // the courier types 2.5 kg and 30 x 20 x 10 cm on the weighing dialogs
        PickupScreens.weigh("2.5", 30, 20, 10)
        waitLong { screen.scanList[0].exhibition_weight == 2500 }

        assertEquals(2500, screen.scanList[0].exhibition_weight)
        assertEquals(30, screen.scanList[0].store_length)
        val pickups = PickupEndpoints.of(server)
        assertEquals(2500, (pickups.parcels["TH0000WG0002"]!!["weight"] as Number).toInt())
        assertTrue(pickups.weighed.contains("TH0000WG0002"))
    }

    /** A parcel this courier did not collect is refused by the server; the list stays empty. */
    @Test
    fun aParcelNotCollectedByMeIsRefused() {
        val screen = KeeperScreens.openTile<PickupWeightScanFragment>()
        val before = ShadowToast.getTextOfLatestToast()
        KeeperScreens.scan(screen, "TH0000XX0009")
        waitLong { ShadowToast.getTextOfLatestToast() != before }

        assertEquals("Parcel TH0000XX0009 was not collected by you", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.scanList.isEmpty())
    }
}
