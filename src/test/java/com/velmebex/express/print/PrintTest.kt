/*
 * Checks label printing on the Bluetooth printer paired in setUp: picking it in
 * DeviceListActivity, printing a parcel fetched from the server through PrintUtils, what happens
 * when the printer is off or Bluetooth is disabled, and a parcel the server refuses. Each test
 * starts its own CourierServer and pairs the printer before it runs, and tearDown detaches the
 * printer and stops the server. The parcel data is fetched through a Retrofit ParcelService built
 * like the app's, and the print result is read from the printer's recorded pages and texts.
 */
package com.velmebex.express.print

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import org.robolectric.RuntimeEnvironment
import com.velmebex.express.AppTestSupport
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.express.bigbar.keeper.KeeperScreens
import com.velmebex.express.bigbar.keeper.ScanChangeAddressFragment
import com.velmebex.express.bluetooth.DeviceData
import com.velmebex.express.bluetooth.DeviceListActivity
import com.velmebex.express.configuration.ConfigurationReader
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.express.courier.R
import com.velmebex.express.pickup.PickupScreens
import com.velmebex.express.login.LoginActivity
import com.velmebex.express.main.MainPartSupport
import com.velmebex.express.parcel.ParcelService
import com.velmebex.express.task.data.PrintParamsData
import com.velmebex.express.upload.NumericAddressShadow
import com.velmebex.express.user.UserDataServiceFileImpl
import com.velmebex.stub.CourierServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import printer.sdk.core.PrinterPort
import printer.sdk.core.StandInPrinter
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Pick the Bluetooth printer, then print a parcel's label through PrintUtils on the printer stand-in.
 * The label's barcode is drawn and scaled as pixels, which needs Robolectric's native graphics.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PrintTest {
    /**
     * Started in setUp and stopped in tearDown, so every test gets a new server.
     */
    private lateinit var server: CourierServer
    private val address = "00:11:22:33:44:55"
    private val pno = "TH01011A2B3C4"
    private lateinit var device: StandInPrinter

    @Before
    fun setUp() {
        server = AppTestSupport.startServer()
        // The serial number given here is the one the first test expects in the printer report.
        device = PickupScreens.pairPrinter(address, "SN-7781")
    }

    @After
    fun tearDown() {
        // The printer is detached first, then the server is stopped.
        PrinterPort.attach(address, null)
        server.stop()
    }

    private fun waitFor(done: () -> Boolean) = AppTestSupport.waitFor(done)

    private fun logIn() {
        AppTestSupport.login(server)
    }

    /** The printer picker lists the paired printer; tapping it returns it to the printing screen. */
    private fun pickPrinter(): DeviceData {
        // setup() runs the picker through its creation and resume, so its paired list is filled
        // before it is read.
        val picker = Robolectric.buildActivity(DeviceListActivity::class.java).setup()
        val list = picker.get().findViewById<ListView>(R.id.paired_devices)
        // Exactly one paired printer is listed, the one paired in setUp.
        assertEquals(1, list.adapter.count)
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        val shadow = shadowOf(picker.get())
        assertEquals(Activity.RESULT_OK, shadow.resultCode)
        // The picked printer comes back as a serialized DeviceData in the result extras, under the
        // EXTRA_DEVICE_ADDRESS key.
        val picked = shadow.resultIntent.extras!!.getSerializable(DeviceListActivity.EXTRA_DEVICE_ADDRESS) as DeviceData
        picker.destroy()
        return picked
    }

    /**
     * Uses the app's OkHttp client and the base URL from fetchCallUrl, so the call reaches this
     * test's server the way the app's own calls do.
     */
    private fun parcelService() = Retrofit.Builder().client(OKHttpWrapper.getClientInstance())
        .addConverterFactory(GsonConverterFactory.create()).baseUrl(fetchCallUrl()).build()
        .create(ParcelService::class.java)

    @Test
    fun pickedPrinterPrintsTheParcelLabel() {
        logIn()
        val picked = pickPrinter()
        assertEquals(DeviceData("QR-386A", address), picked)
        // What the printing screens do with the result (DeliveryService.deviceConnect).
        ConfigurationReader.updateBt(picked.name, picked.address)

        val parcel = parcelService().getPrintInfo(pno).execute().body()!!.data
        // runBlocking makes the test wait for the print's result before it checks the pages.
        val printed = runBlocking { PrintUtils.instance.print(parcel, PrintParamsData(true)) }

        assertTrue(printed)
        // One call prints one page, which starts with "! 0 200 200 " and ends with "PRINT\r\n".
        assertEquals(1, device.pages().size)
        val page = device.pages()[0]
        assertTrue(page, page.startsWith("! 0 200 200 "))
        assertTrue(page, page.endsWith("PRINT\r\n"))
        assertTrue(device.texts().toString(), device.texts().any { it.contains("MaleeSukjai") })
        assertTrue(page.contains("\r\nEG "))
        // The printer's serial number reaches the server in the background.
        waitFor { server.paths().contains("POST /api/courier/v1/printer/sn_report") }
        // The report is posted in the background, so the server's call list is read while holding
        // the server's lock.
        val report = synchronized(server) { server.calls.first { it.path.endsWith("/printer/sn_report") } }
        assertTrue(report.body, report.body.contains("SN-7781"))
    }

    @Test
    fun printerOffShowsLinkFailureAndForgetsThePrinter() {
        // The printer is switched off before anything connects to it.
        device.setOn(false)
        logIn()
        ConfigurationReader.updateBt("QR-386A", address)
        val parcel = parcelService().getPrintInfo(pno).execute().body()!!.data

        val printed = runBlocking { PrintUtils.instance.print(parcel, PrintParamsData(true)) }
        // Runs the main looper's pending work so that the failure toast is shown before it is
        // read.
        ShadowLooper.idleMainLooper()

        assertFalse(printed)
        assertTrue(device.pages().isEmpty())
        assertEquals(
            RuntimeEnvironment.getApplication().getString(R.string.print_link_fail),
            ShadowToast.getTextOfLatestToast()
        )
        // After the failed link the printer is no longer recorded as connected.
        assertFalse(ConfigurationReader.isConnect())
    }

    /**
     * The printer picked on an earlier print is still on record when Bluetooth has been turned off: the change-address
     * screen's print asks to turn Bluetooth on, and once it is on the label prints on that printer.
     */
    @Test
    @Config(shadows = [NumericAddressShadow::class])
    fun printGoesOnOnceBluetoothIsTurnedOn() {
        logIn()
        val activity = MainPartSupport.openInShell(ScanChangeAddressFragment::class.java)
        val screen = activity.topFragment as ScanChangeAddressFragment
        val print = activity.findViewById<View>(R.id.printOrder)
        // The print button is enabled only after the scanned parcel has been looked up.
        KeeperScreens.scan(screen, "PKGBC1A")
        waitFor { print.isEnabled }
        PickupScreens.print(activity, print, device)
        waitFor { device.pages().size == 1 }

        // The printer from the first print stays on record while Bluetooth is disabled, so the
        // second print must ask for Bluetooth instead.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        KeeperScreens.scan(screen, "PKGBC1A")
        waitFor { print.isEnabled }
        print.performClick()
        var enable: ShadowActivity.IntentForResult? = null
        // Other activities may have been started first, so every recorded start is drained until
        // the one with ACTION_REQUEST_ENABLE is found. It is kept once found.
        waitFor {
            enable = enable ?: generateSequence { shadowOf(activity).nextStartedActivityForResult }
                .firstOrNull { it.intent.action == BluetoothAdapter.ACTION_REQUEST_ENABLE }
            enable != null
        }
        // The system's dialog turns Bluetooth on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // Answers that request with RESULT_OK after Bluetooth is enabled. The pending print then
        // goes on and adds a second page.
        shadowOf(activity).receiveResult(enable!!.intent, Activity.RESULT_OK, null)
        waitFor { device.pages().size == 2 }
        assertEquals(2, device.pages().size)
    }

    @Test
    fun unknownParcelIsRefusedByTheServer() {
        logIn()
        // A refusal comes back as a non-2xx reply whose body is the envelope.
        val reply = parcelService().getPrintInfo("TH0000NOPE").execute()
        // The refusal arrives as a non-2xx reply, so its envelope is read from errorBody and not
        // from body.
        assertFalse(reply.isSuccessful)
        assertTrue(reply.errorBody()!!.string().contains("\"code\":100101"))
    }
}
