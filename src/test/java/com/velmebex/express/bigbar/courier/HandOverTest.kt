/*
 * Drives the courier's handover screen against a CourierServer that is started and logged into
 * before each test and stopped after it. Each test opens the screen through
 * DeliverySupport.openTile and scans a code with KeeperScreens.scan. It then polls the screen's
 * scanList or the latest toast before asserting, because the server's replies arrive
 * asynchronously. The success path checks three places: the screen's list and counter, the
 * parcel's owner on the server, and the task list fetched again over Retrofit.
 */
package com.velmebex.express.bigbar.courier

import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.express.AppTestSupport
import com.velmebex.express.AppTestSupport.waitFor
import com.velmebex.express.courier.R
import com.velmebex.express.bigbar.keeper.KeeperScreens
import com.velmebex.express.delivery.DeliverySupport
import com.velmebex.express.main.CourierShellActivity
import com.velmebex.express.task.TaskService
import com.velmebex.stub.CourierServer
import com.velmebex.widget.tabview.TabView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** The courier's handover scan (big-bar tile "jiaojie" opens HandOverFragment) takes parcels out for delivery. */
@RunWith(RobolectricTestRunner::class)
class HandOverTest {
    /**
     * Replaced in setUp for every test and stopped in stopServer, so no server state carries over
     * between tests.
     */
    private lateinit var server: CourierServer

    @Before
    fun setUp() {
        server = AppTestSupport.startServer()
        AppTestSupport.login(server)
    }

    @After
    fun stopServer() = server.stop()

    @Test
    fun scannedParcelGoesOutWithTheCourierAndJoinsTheTaskList() {
        val screen = DeliverySupport.openTile<HandOverFragment>(CourierShellActivity::class.java)
        KeeperScreens.scan(screen, "TH0001E1")
        waitFor { screen.scanList.isNotEmpty() }
        // The failure message carries the request paths the server saw and the last toast, so an
        // empty list shows why it stayed empty.
        assertEquals("server saw ${server.paths()}; toast ${ShadowToast.getTextOfLatestToast()}", "TH0001E1", screen.scanList[0].pno)
        // After one scan, the middle text of the handover_number tab must read 1.
        assertEquals("1", screen.requireView().findViewById<TabView>(R.id.handover_number).tvMiddle.text.toString())
        // The parcel's owner on the server must now be staff 10001; the !! fails the test if the
        // server holds no record for TH0001E1.
        assertEquals(10001L, DeliverySupport.endpoints(server).parcels["TH0001E1"]!!.owner)
        // The Task tab's list (ticket/simplified_list, as TaskFragment asks for it) now has the parcel to deliver.
        val tasks = Retrofit.Builder().client(OKHttpWrapper.getClientInstance())
            .addConverterFactory(GsonConverterFactory.create()).baseUrl(fetchCallUrl()).build()
            .create(TaskService::class.java).getTaskList(2).execute().body()!!.data
        // The parcel number and state 0 must match on the same delivery entry; an entry for this
        // parcel with any other state does not count.
        assertTrue(tasks.delivery.any { it.pno == "TH0001E1" && it.state == 0 })
    }

    @Test
    fun unknownParcelShowsTheRefusalAndListsNothing() {
        val screen = DeliverySupport.openTile<HandOverFragment>(CourierShellActivity::class.java)
        val before = ShadowToast.getTextOfLatestToast()
        KeeperScreens.scan(screen, "TH9999Z9")
        // Comparing with the toast captured before the scan makes the wait end on a new toast, not
        // one left over from opening the screen.
        waitFor { ShadowToast.getTextOfLatestToast() != before }
        assertEquals("Parcel TH9999Z9 not found", ShadowToast.getTextOfLatestToast())
        // The refusal must leave scanList empty.
        assertTrue(screen.scanList.isEmpty())
    }
}
