package com.velmebex.express.bigbar.keeper

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.velmebex.core.app.ExpressApplication
import com.velmebex.express.core.BaseURL
import com.velmebex.express.courier.R
import com.velmebex.express.driveout.OutProofData
import com.velmebex.express.driveout.ProofWeightInfo
import com.velmebex.express.login.LoginActivity
import com.velmebex.express.main.CourierShellActivity
import com.velmebex.stub.CourierServer
import com.velmebex.stub.KeeperEndpoints
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** Job 39: a keeper loads parcels onto a van (shipment scan) against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class ShipmentScanTest {
    private lateinit var server: CourierServer

    @Before
    fun pointAppAtStandIn() {
        server = CourierServer().start()
        ExpressApplication.serverMode = "1"
        BaseURL.debugApiHost = server.host()
    }

    @After
    fun stopServer() = server.stop()

    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        ShadowLooper.idleMainLooper()
    }

    private fun keeper(): KeeperEndpoints =
        server.javaClass.getDeclaredField("parts").let { it.isAccessible = true; it.get(server) as List<*> }
            .filterIsInstance<KeeperEndpoints>().single()

    /** Logs in as the keeper, then opens the shipment screen the way DriveOutScanFragment does for proof BKK0001. */
    private fun openShipment(): NewOutScanFragment {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.edt_user).setText("10002")
        login.findViewById<EditText>(R.id.edt_password).setText("keeper123")
        login.findViewById<Button>(R.id.confirmInput).performClick()
        waitFor { server.paths().any { it.endsWith("auth/new_device_login") } }
        val proof = OutProofData(id = "BKK0001", plate_number = "1AB-2345", van_line_id = "L100",
            van_line_name = "Bang Rak - North", van_line_mode = 1, unloading_enabled = true, hub_enabled = false,
            proof_weight = ProofWeightInfo("BKK0001", 0, 0, 3000000))
        val intent = Intent(login, CourierShellActivity::class.java)
            .putExtra("fragment_class_name", NewOutScanFragment::class.java.canonicalName)
            .putExtra("params", Bundle().apply { putSerializable("packNubm", proof) })
        val shell = Robolectric.buildActivity(CourierShellActivity::class.java, intent).setup().get()
        val screen = shell.supportFragmentManager.fragments.filterIsInstance<NewOutScanFragment>().single()
        waitFor { screen.view?.findViewById<TextView>(R.id.nextText)?.text?.isNotEmpty() == true }
        return screen
    }

    @Test
    fun scannedParcelIsLoadedOntoTheVan() {
        val screen = openShipment()
        screen.scanResult("TH0001A", true)
        waitFor { screen.scanList.isNotEmpty() }
        assertEquals("TH0001A", screen.scanList[0].pno)
        assertEquals("1", screen.requireView().findViewById<TextView>(R.id.arrival_number).text.toString())
        assertEquals(listOf("TH0001A"), keeper().proofs["BKK0001"]!!.loaded)
    }

    @Test
    fun unknownParcelIsRefusedAndNothingIsLoaded() {
        val screen = openShipment()
        screen.scanResult("TH9999Z", true)
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Parcel TH9999Z not found", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.scanList.isEmpty())
        assertTrue(keeper().proofs["BKK0001"]!!.loaded.isEmpty())
    }
}
