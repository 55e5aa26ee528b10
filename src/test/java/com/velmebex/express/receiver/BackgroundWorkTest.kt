/*
 * Checks that a print report made offline is sent again once the network is back. A Link relays
 * the app's HTTP traffic to the CourierServer and can refuse new connections, while DeviceNetwork
 * switches the reported network state. printWhileOffline logs in over the open link, then points
 * the API host at the relay and cuts it. It expects the call to fail, one .request file to be
 * stored, and unique work named after that file to be ENQUEUED. networkBack reopens the relay
 * before it reports a validated network, and the tests then wait on that work and read what the
 * server received through its BackgroundEndpoints part.
 */
package com.velmebex.express.receiver

import android.content.Intent
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.express.AppTestSupport
import com.velmebex.express.core.BaseURL
import com.velmebex.express.parcel.ParcelService
import com.velmebex.express.parcel.data.ReportPrintData
import com.velmebex.express.workers.DeviceNetwork
import com.velmebex.stub.BackgroundEndpoints
import com.velmebex.stub.CourierServer
import java.io.File
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Work that runs without a user: an [off] request that fails for want of a network is stored by AppConfigImp's
 * interceptor (RequestIO), and OfflineRetryWorker sends it again once the network is back; OfflineReceiver can drop
 * a stored request before that.
 */
@RunWith(RobolectricTestRunner::class)
class BackgroundWorkTest {
    private lateinit var server: CourierServer
    private lateinit var link: Link
    private val app get() = RuntimeEnvironment.getApplication()
    private val pno = "TH01011A2B3C4"

    /** The phone's network: a TCP relay to the server that can be cut (connections are dropped). */
    class Link(private val target: Int) {
        /**
         * Port 0 lets the system pick a free port, which is read back through port, so no fixed
         * port number is needed.
         */
        private val socket = ServerSocket(0)
        @Volatile var up = true
        val port get() = socket.localPort
        init {
            thread(isDaemon = true) {
                while (!socket.isClosed) {
                    // close() makes a blocked accept throw, which ends this loop and its thread.
                    val client = try { socket.accept() } catch (e: IOException) { break }
                    // A refused client has its connection closed at once, so the request it was
                    // sending fails with an IOException.
                    if (!up) { client.close(); continue }
                    val upstream = Socket("127.0.0.1", target)
                    // There is one thread per direction, so request and response bytes can flow at
                    // the same time.
                    pipe(client, upstream)
                    pipe(upstream, client)
                }
            }
        }
        private fun pipe(from: Socket, to: Socket) = thread(isDaemon = true) {
            try { from.getInputStream().copyTo(to.getOutputStream()) } catch (e: IOException) { }
            // Once this side reaches end of stream, the other socket's output is half-closed so
            // the peer reads EOF instead of waiting.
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

    /**
     * Reads CourierServer's private "parts" list by reflection and takes the first
     * BackgroundEndpoints in it; first() throws if there is none.
     */
    private fun background(): BackgroundEndpoints = server.javaClass.getDeclaredField("parts").let { f ->
        f.isAccessible = true
        (f.get(server) as List<*>).filterIsInstance<BackgroundEndpoints>().first()
    }

    /**
     * listFiles returns null when the folder is missing, so the !! makes that case fail the test.
     */
    private fun storedRequests() = File(NetWorkReceiver.offlineFilesPath).listFiles { f -> f.name.endsWith(".request") }!!.toList()

    /**
     * get() blocks until WorkManager answers, and single() fails unless exactly one work item
     * carries this unique name.
     */
    private fun work(requestId: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork(requestId).get().single()

    /** Logs in, loses the network, reports a print ([off]); returns the id under which the request was stored. */
    private fun printWhileOffline(): String {
        // Login goes straight to the server, before the API host is moved to the relay.
        AppTestSupport.login(server)
        BaseURL.debugApiHost = "http://127.0.0.1:" + link.port
        link.up = false
        // Both the relay and the reported network state are cut, so the interceptor sees a failed
        // call on a phone with no internet.
        DeviceNetwork.noInternet()
        try {
            // The client comes from OKHttpWrapper, so the call passes through the app's
            // interceptors, which store the failed request.
            Retrofit.Builder().client(OKHttpWrapper.getClientInstance()).addConverterFactory(GsonConverterFactory.create())
                .baseUrl(fetchCallUrl()).build().create(ParcelService::class.java)
                .reportPrint(pno, ReportPrintData()).execute()
            // fail throws an AssertionError, which the IOException catch below does not swallow.
            fail("the request went through with the network down")
        } catch (e: IOException) {
        }
        assertEquals(1, storedRequests().size)
        // The request id is the file name without ".request"; for example, "1700000000000.request"
        // gives "1700000000000".
        val requestId = storedRequests()[0].name.removeSuffix(".request")
        assertEquals(WorkInfo.State.ENQUEUED, work(requestId).state)
        return requestId
    }

    private fun networkBack() {
        // The relay reopens before the network is reported back, so a retry set off by the network
        // change finds a path to the server.
        link.up = true
        DeviceNetwork.validated()
    }

    @Test
    fun printReportSentOfflineIsReplayedWhenTheNetworkIsBack() {
        val requestId = printWhileOffline()
        networkBack()
        AppTestSupport.waitFor { work(requestId).state == WorkInfo.State.SUCCEEDED }
        assertEquals(WorkInfo.State.SUCCEEDED, work(requestId).state)
        // The server holds a single report entry for the parcel, "offline", so the replay reached
        // it exactly once.
        assertEquals(listOf("offline"), background().printReports[pno])
        // calls is read under the server's lock because server threads append to it; the last
        // matching print call is the replay.
        val replay = synchronized(server) { server.calls.last { it.path.endsWith("/parcels/$pno/print") } }
        assertTrue(replay.headers["user-agent"]!!.contains("mode:offline"))
        assertTrue(storedRequests().isEmpty())
    }

    @Test
    fun requestDroppedByTheOfflineReceiverIsNotReplayed() {
        val requestId = printWhileOffline()
        OfflineReceiver().onReceive(app, Intent().putExtra("request_id", requestId))
        assertTrue(storedRequests().isEmpty())
        networkBack()
        // The worker still ends as SUCCEEDED even though its stored request is gone, and nothing
        // reaches the server for the parcel.
        AppTestSupport.waitFor { work(requestId).state == WorkInfo.State.SUCCEEDED }
        assertEquals(WorkInfo.State.SUCCEEDED, work(requestId).state)
        assertNull(background().printReports[pno])
    }
}
