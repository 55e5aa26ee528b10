/*
 * Tests the address-change screen opened in the shell activity by MainPartSupport, with codes
 * entered through KeeperScreens.scan on the activity's top fragment. A lookup calls
 * parcels/{code}/scavenging_address and fills the parcel number, package code and receiver views.
 * The print test sets up a Bluetooth adapter with one bonded printer, installs a StandInPrinter at
 * that address and stores it as the configured printer. It then checks both server calls and the
 * single printed page; the finally block detaches the printer whatever the outcome.
 */
package com.velmebex.express.bigbar.keeper

import org.robolectric.annotation.Config
import com.velmebex.express.upload.NumericAddressShadow
import com.velmebex.express.StandInRule
import android.view.View
import android.widget.TextView
import com.velmebex.express.AppTestSupport
import com.velmebex.express.courier.R
import com.velmebex.widget.tabview.TabView
import me.yokeyword.fragmentation.SupportActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import com.velmebex.express.main.MainPartSupport
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import com.velmebex.express.configuration.ConfigurationReader
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBluetoothDevice
import printer.sdk.core.PrinterPort
import printer.sdk.core.StandInPrinter

/**
 * Changing an address and reprinting the label from the courier's "change_address" tile: the scanned package
 * code is looked up (parcels/{code}/scavenging_address) and the parcel's sender and receiver are shown for editing.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NumericAddressShadow::class])
class ChangeAddressTest {
    /**
     * Uses the rule's default setup, without the keeper login that the other keeper tests pass.
     */
    @get:Rule val standIn = StandInRule()
    private val server get() = standIn.server

    private fun open() = MainPartSupport.openInShell(ScanChangeAddressFragment::class.java)

    /**
     * Casts topFragment, so it only works while the scan screen is the top fragment.
     */
    private fun enter(activity: SupportActivity, code: String) = KeeperScreens.scan(activity.topFragment as ScanChangeAddressFragment, code)

    @Test
    fun scannedCodeShowsTheParcelAndItsAddresses() {
        val activity = open()
        enter(activity, "PKGBC1A")
        // The wait ends once the parcel number is filled, which marks the lookup reply as applied.
        AppTestSupport.waitFor { activity.findViewById<TabView>(R.id.parcelNumber).tvMiddle.text.isNotEmpty() }
        // The package code PKGBC1A resolves to parcel TH01011ABC1A, while tbOrderId keeps the code
        // as it was entered.
        assertEquals("TH01011ABC1A", activity.findViewById<TabView>(R.id.parcelNumber).tvMiddle.text.toString())
        assertEquals("PKGBC1A", activity.findViewById<TabView>(R.id.tbOrderId).tvMiddle.text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.receiverAddress).visibility)
        val receiver = activity.findViewById<View>(R.id.receiverAddress).findViewById<TextView>(R.id.contactsName)
        // Only the start of the contact text is compared with the name.
        assertTrue(receiver.text.toString().startsWith("Ananda Wong"))
        assertTrue(server.paths().any { it.startsWith("GET /api/courier/v1/parcels/PKGBC1A/scavenging_address") })
    }

    /**
     * The print button saves the addresses (parcels/print_single) and reprints the label on the paired printer with
     * what parcel_print gives for where the parcel goes: its sorting code (Chon Buri, TH20 / TH2001 / TH200101).
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun printButtonSavesTheAddressAndReprintsTheLabel() {
        val app = RuntimeEnvironment.getApplication()
        // Both permissions are granted so the app may read the adapter and its bonded devices.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        // The one bonded device is at PRINTER, with the name the configuration stores below.
        shadowOf(adapter).setBondedDevices(setOf(ShadowBluetoothDevice.newInstance(PRINTER).also {
            shadowOf(it).setName("QR-386A")
            shadowOf(it).setBondState(BluetoothDevice.BOND_BONDED)
        }))
        // Installed before the screen opens, so the pages sent to that address are captured for
        // the assertions.
        val printer = StandInPrinter.install(PRINTER, "SN-29")
        try {
            // Stores the printer's name and address as the paired printer the screen prints to.
            ConfigurationReader.updateBt("QR-386A", PRINTER)
            val activity = open()
            enter(activity, "PKGBC1A")
            val print = activity.findViewById<View>(R.id.printOrder)
            // Print is only clicked once it is enabled, after the lookup.
            AppTestSupport.waitFor { print.isEnabled }
            print.performClick()
            AppTestSupport.waitFor { printer.pages().isNotEmpty() }
            assertTrue(server.paths().contains("POST /api/courier/v1/parcels/print_single"))
            assertTrue(server.paths().contains("GET /api/courier/v1/parcel_print/TH01011ABC1A"))
            assertEquals(1, printer.pages().size)
            // Some printed text must start with 20A-; the full list of texts is the failure
            // message.
            assertTrue(printer.texts().toString(), printer.texts().any { it.startsWith("20A-") })
        } finally {
            // Runs even if an assertion failed, so the printer is always detached from its port.
            PrinterPort.attach(PRINTER, null)
        }
    }

    @Test
    fun unknownCodeIsRefusedAndNothingIsShown() {
        val activity = open()
        enter(activity, "PKG0000")
        AppTestSupport.waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Parcel not found: PKG0000", ShadowToast.getTextOfLatestToast())
        // The parcel number stays empty after a refusal.
        assertEquals("", activity.findViewById<TabView>(R.id.parcelNumber).tvMiddle.text.toString())
    }

    companion object {
        /**
         * The address used both for the bonded device and for the installed printer.
         */
        const val PRINTER = "00:11:22:33:44:66"
    }
}
