package com.velmebex.express.reportissue

import com.velmebex.application.KitApplication
import com.velmebex.core.netx.Result
import com.velmebex.express.AppTestSupport
import com.velmebex.stub.BackyardEndpoints
import com.velmebex.stub.CourierServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Job 52: what the issue-report screen (x.issue.ReportKitIssueViewModel) asks of its repository: the
 * types of problem, then the work order with the uploaded files' keys.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = KitApplication::class)
class ReportIssueTest {
    private lateinit var server: CourierServer

    @Before
    fun startStandInAndLogIn() {
        server = AppTestSupport.startServer()
        AppTestSupport.login(server)
    }

    @After
    fun stopServer() = server.stop()

    /** Runs a repository call off the main thread while the main looper (where Retrofit answers) keeps turning. */
    private fun <T> call(block: suspend () -> T): T {
        val job = GlobalScope.async(Dispatchers.IO) { block() }
        AppTestSupport.waitFor { job.isCompleted }
        return runBlocking { job.await() }
    }

    @Test
    fun reportOfTheChosenTypeReachesSupport() {
        val repository = ReportIssueRepository(ReportIssueDataSource())
        val types = (call { repository.getOrderType() } as Result.Success).data.data!!
        assertEquals(listOf("App problem", "Parcel problem", "Other"), types.map { it.title })
        val body = UploadWorkOrderBody(types[0].handler, 4, "", "The scanner stops", listOf("staff/10001/a.jpg"), "", "")
        val saved = call { repository.saveOrder(body) }
        assertTrue("saveOrder: $saved", saved is Result.Success)
        val order = BackyardEndpoints.of(server).workOrders.single()
        assertEquals(10001L, order["staff_id"])
        assertEquals("The scanner stops", order["content"])
    }

    @Test
    fun reportWithoutTextIsRefusedWithTheServersMessage() {
        val repository = ReportIssueRepository(ReportIssueDataSource())
        val saved = call { repository.saveOrder(UploadWorkOrderBody(1, 4, "", " ", emptyList(), "", "")) }
        assertEquals("Describe the problem", (saved as Result.Fail).data!!.message)
        assertTrue(BackyardEndpoints.of(server).workOrders.isEmpty())
    }
}
