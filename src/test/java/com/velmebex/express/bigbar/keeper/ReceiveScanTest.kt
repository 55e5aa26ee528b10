package com.velmebex.express.bigbar.keeper

import com.velmebex.express.StandInRule
import com.velmebex.express.bigbar.keeper.KeeperScreens.waitLong
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/**
 * The keeper receives parcels into the warehouse (tile "shoujianrucang" opens ReceiveScanFragment) and
 * receives pickups into it (tile "lanjianrucang", shown when pickup_warehouse_enable, opens ReceiveWeighScanFragment).
 */
@RunWith(RobolectricTestRunner::class)
class ReceiveScanTest {
    @get:Rule val standIn = StandInRule(KeeperScreens::loginKeeper)
    /**
     * A getter rather than a stored value, so each read takes whatever server the rule holds for
     * the running test.
     */
    private val server get() = standIn.server

    @Test
    fun scannedParcelIsReceivedAndListed() {
        val screen = KeeperScreens.openTile<ReceiveScanFragment>()
        KeeperScreens.scan(screen, "TH0002B")
        // Waiting for the list to fill is needed because the scan's server answer arrives later;
        // asserting straight away would race it.
        waitLong { screen.scanList.isNotEmpty() }
        assertEquals("TH0002B", screen.scanList[0].pno)
        assertEquals(listOf("TH0002B"), KeeperScreens.keeper(server).received)
    }

    @Test
    fun sameParcelScannedTwiceIsNotSentAgain() {
        val screen = KeeperScreens.openTile<ReceiveScanFragment>()
        KeeperScreens.scan(screen, "TH0002B")
        // An empty pnoId, together with a filled list, is taken as the sign that the first scan
        // has finished before the second one is fed.
        waitLong { screen.scanList.isNotEmpty() && screen.pnoId.isEmpty() }
        assertEquals("server saw ${server.paths()}", 1, screen.scanList.size)
        // Counts the receive calls made so far, so the later check can prove that the second scan
        // added none.
        val calls = server.paths().count { it.contains("receive_warehouse_scan") }
        // This is the same number in lower case ("TH0002B" against "th0002b"). The screen is
        // expected to treat it as a duplicate and to toast with the number as typed.
        KeeperScreens.scan(screen, "th0002b")
        waitLong { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("th0002b"))
        assertEquals(calls, server.paths().count { it.contains("receive_warehouse_scan") })
        assertEquals(1, screen.scanList.size)
    }

    @Test
    fun unknownParcelShowsTheServersRefusal() {
        val screen = KeeperScreens.openTile<ReceiveScanFragment>()
        KeeperScreens.scan(screen, "TH9999Z")
        waitLong { ShadowToast.getTextOfLatestToast() != null }
        // The toast carries the server's refusal text word for word, and neither the screen nor
        // the server gains an entry.
        assertEquals("Parcel TH9999Z not found", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.scanList.isEmpty())
        assertTrue(KeeperScreens.keeper(server).received.isEmpty())
    }

    @Test
    fun pickupReceivedIntoTheWarehouseIsListed() {
        val screen = KeeperScreens.openTile<ReceiveWeighScanFragment>()
        KeeperScreens.scan(screen, "TH0001A")
        waitLong { screen.scanList.isNotEmpty() }
        assertEquals("server saw ${server.paths()}", 1, screen.scanList.size)
        assertEquals("TH0001A", screen.scanList[0].pno)
        // Pickups are recorded apart from parcels, in pickupsReceived rather than received.
        assertEquals(listOf("TH0001A"), KeeperScreens.keeper(server).pickupsReceived)
    }
}
