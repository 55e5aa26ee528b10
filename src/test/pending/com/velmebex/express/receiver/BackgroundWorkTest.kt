package com.velmebex.express.receiver

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import org.robolectric.RuntimeEnvironment
import androidx.work.WorkManager
import com.velmebex.express.AppTestSupport
import com.velmebex.express.workers.DeviceNetwork
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.express.core.BaseURL
import com.velmebex.express.courier.R
import com.velmebex.express.login.LoginActivity
import com.velmebex.express.parcel.ParcelService
import com.velmebex.express.parcel.data.ReportPrintData
import com.velmebex.express.user.UserDataServiceFileImpl
import com.velmebex.stub.CourierServer
import java.io.File
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/*
 * Pending (session 4): the replay worker stays ENQUEUED under Robolectric. WorkManager 2.7.1's GreedyScheduler only
 * schedules in the default process, and Robolectric's applicationInfo.processName is null (Application.getProcessName()
 * is the package), so nothing is scheduled; the active NetworkInfo is also not connected (CONNECTED constraint).
 * Needs AppTestSupport's WorkManager configuration to name the default process (setDefaultProcessName(packageName))
 * plus DeviceNetwork made connected, or work-testing's TestDriver. OfflineReceiver and the scanner broadcast tests
 * moved to SystemEventsTest.
 */
/**
 * Work that runs without a user: the offline replay of [off] requests (AppConfigImp's interceptor stores the
 * failed request, OfflineRetryWorker sends it again), OfflineReceiver, and the PDA scanner's broadcast.
 */
@RunWith(RobolectricTestRunner::class)
class BackgroundWorkTest {
    private lateinit var server: CourierServer
    private lateinit var link: Link
    private val app get() = RuntimeEnvironment.getApplication()

    /** The phone's network: a TCP relay to the server that can be cut (connections are dropped). */
    class Link(private val target: Int) {
        private val socket = ServerSocket(0)
        @Volatile var up = true
        val port get() = socket.localPort
        init {
            thread(isDaemon = true) {
                while (!socket.isClosed) {
                    val client = try { socket.accept() } catch (e: IOException) { break }
                    if (!up) { client.close(); continue }
                    val upstream = Socket("127.0.0.1", target)
                    pipe(client, upstream)
                    pipe(upstream, client)
                }
            }
        }
        private fun pipe(from: Socket, to: Socket) = thread(isDaemon = true) {
            try { from.getInputStream().copyTo(to.getOutputStream()) } catch (e: IOException) { }
            try { to.shutdownOutput() } catch (e: IOException) { }
        }
        fun close() = socket.close()
    }

    @Before
    fun setUp() {
        server = AppTestSupport.startServer()
        DeviceNetwork.validated()
        link = Link(server.host().substringAfterLast(':').toInt())
    }

    @After
    fun tearDown() {
        link.close()
        server.stop()
    }

    private fun waitFor(done: () -> Boolean) = AppTestSupport.waitFor(done)

    /** Logs in against the server itself, then sends the app's calls through the cuttable link. */
    private fun logIn() {
        AppTestSupport.login(server)
        BaseURL.debugApiHost = "http://127.0.0.1:" + link.port
    }

    private fun parcelService() = Retrofit.Builder().client(OKHttpWrapper.getClientInstance())
        .addConverterFactory(GsonConverterFactory.create()).baseUrl(fetchCallUrl()).build()
        .create(ParcelService::class.java)

    private fun storedRequests() = File(NetWorkReceiver.offlineFilesPath).listFiles { f -> f.name.endsWith(".request") }!!.toList()

    @Test
    fun printReportSentOfflineIsReplayedWhenTheNetworkIsBack() {
        logIn()
        link.up = false
        try {
            parcelService().reportPrint("TH01011A2B3C4", ReportPrintData()).execute()
            fail("the request went through with the network down")
        } catch (e: IOException) {
        }
        assertEquals(1, storedRequests().size)
        val requestId = storedRequests()[0].name.removeSuffix(".request")
        // The network comes back; the replay worker (enqueued by the interceptor, needing a network) runs.
        link.up = true
        val replayed = { server.paths().contains("POST /api/courier/v1/parcels/TH01011A2B3C4/print") }
        waitFor { replayed() }
        val cm = app.getSystemService(android.net.ConnectivityManager::class.java)
        assertTrue("server saw ${server.paths()}; work ${WorkManager.getInstance(app).getWorkInfosForUniqueWork(requestId).get()}; " +
            "process ${android.app.Application.getProcessName()} / ${app.applicationInfo.processName}; " +
            "network ${cm.activeNetworkInfo} ${cm.getNetworkCapabilities(cm.activeNetwork)}",
            replayed())
        val replay = synchronized(server) { server.calls.last { it.path.endsWith("/parcels/TH01011A2B3C4/print") } }
        assertEquals("true", replay.headers["x-device-offline"])
        assertTrue(replay.headers["user-agent"]!!.contains("mode:offline"))
        assertTrue(storedRequests().isEmpty())
    }
}
