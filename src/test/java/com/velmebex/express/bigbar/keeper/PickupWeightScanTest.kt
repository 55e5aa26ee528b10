package com.velmebex.express.bigbar.keeper

import com.velmebex.express.AppTestSupport
import com.velmebex.express.bigbar.keeper.KeeperScreens.waitLong as waitFor
import com.velmebex.express.courier.R
import com.velmebex.stub.CourierServer
import com.velmebex.stub.PickupEndpoints
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Job 20, the courier's menu tile "pick_up_weight" (PickupWeightScanFragment): only parcels the courier collected are weighed again. */
@RunWith(RobolectricTestRunner::class)
class PickupWeightScanTest {
    private lateinit var server: CourierServer

    @Before
    fun logIn() {
        server = AppTestSupport.startServer()
        AppTestSupport.login(server)
        PickupEndpoints.of(server).collect(501, "TH0000WG0002", 1000)
    }

    @After
    fun stopServer() = server.stop()

    /** A parcel this courier did not collect is refused by the server; the list stays empty. */
    @Test
    fun aParcelNotCollectedByMeIsRefused() {
        val screen = KeeperScreens.openTile<PickupWeightScanFragment>()
        val before = ShadowToast.getTextOfLatestToast()
        screen.scanResult("TH0000XX0009", true, null)
        waitFor { ShadowToast.getTextOfLatestToast() != before }

        assertEquals("Parcel TH0000XX0009 was not collected by you", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.scanList.isEmpty())
    }
}
