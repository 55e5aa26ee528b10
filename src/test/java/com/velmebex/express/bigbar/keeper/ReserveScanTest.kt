package com.velmebex.express.bigbar.keeper

import com.velmebex.express.StandInRule
import com.velmebex.express.bigbar.keeper.KeeperScreens.waitLong as waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Job 40: the keeper holds a parcel in the warehouse (tile "huojianliucang" opens ReserveScanFragment). */
@RunWith(RobolectricTestRunner::class)
class ReserveScanTest {
    @get:Rule val standIn = StandInRule(KeeperScreens::loginKeeper)
    private val server get() = standIn.server

    @Test
    fun markedParcelIsHeldForItsMark() {
        val screen = KeeperScreens.openTile<ReserveScanFragment>()
        screen.scanResult("TH0003C", true)
        waitFor { screen.scanList.isNotEmpty() }
        assertEquals("server saw ${server.paths()}", 1, screen.scanList.size)
        assertEquals("TH0003C", screen.scanList[0].pno)
        assertEquals(2, KeeperScreens.keeper(server).detained["TH0003C"])
    }

    @Test
    fun parcelAlreadyHeldIsRefused() {
        KeeperScreens.keeper(server).detained["TH0003C"] = 2
        val screen = KeeperScreens.openTile<ReserveScanFragment>()
        screen.scanResult("TH0003C", true)
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Parcel TH0003C is already held", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.scanList.isEmpty())
    }
}
