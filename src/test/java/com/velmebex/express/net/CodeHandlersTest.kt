/*
 * Each test drives a real screen until the server refuses a scan with a code. It then waits for
 * the HintDialog the code's handler shows, taps one of its buttons, and checks where that leads: a
 * pickup screen, a retried scan, or a printed return label. handOver logs in, opens the handover
 * screen in a courier shell and types a number. dialog() polls Robolectric's latest dialog until
 * the handler has shown one.
 */
package com.velmebex.express.net

import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.velmebex.core.activity.ShellActivity
import com.velmebex.express.AppTestSupport
import com.velmebex.express.AppTestSupport.waitFor
import com.velmebex.express.StandInRule
import com.velmebex.express.bigbar.courier.HandOverFragment
import com.velmebex.express.bigbar.keeper.KeeperScreens
import com.velmebex.express.bigbar.keeper.ReceiveScanFragment
import com.velmebex.express.courier.R
import com.velmebex.express.delivery.DeliverySupport
import com.velmebex.express.main.CourierShellActivity
import com.velmebex.express.pickup.PickupActivity
import com.velmebex.express.pickup.PickupScreens
import com.velmebex.express.pickup.QuickInputNumberFragment
import com.velmebex.widget.dialog.HintDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import printer.sdk.core.PrinterPort

/**
 * The app's handlers of the server's refusal codes (AppConfigImp.specifiedNetHandlers): a handover scan of a
 * parcel never scanned for pickup (100336) or whose pickup was cancelled (100340), a keeper's receive scan
 * of a parcel to be returned (101868).
 */
@RunWith(RobolectricTestRunner::class)
class CodeHandlersTest {
    @get:Rule val standIn = StandInRule {}
    private val server get() = standIn.server

    /**
     * Returns the activity and the fragment as a pair so each test can destructure what it needs.
     */
    private fun handOver(pno: String): Pair<FragmentActivity, HandOverFragment> {
        AppTestSupport.login(server)
        val screen = DeliverySupport.openTile<HandOverFragment>(CourierShellActivity::class.java)
        PickupScreens.typeNumber(screen.requireActivity(), screen, pno)
        return screen.requireActivity() to screen
    }

    private fun dialog(): HintDialog {
        // The refusal arrives asynchronously, so this polls until the newest dialog is a
        // HintDialog.
        waitFor { ShadowDialog.getLatestDialog() is HintDialog }
        return ShadowDialog.getLatestDialog() as HintDialog
    }

    /**
     * Buttons are looked up inside the dialog's hintView by id and clicked directly.
     */
    private fun tap(dialog: HintDialog, id: Int) = dialog.hintView.findViewById<TextView>(id).performClick()

    @Test
    fun parcelNeverPickedUpOffersToGoToPickup() {
        val (activity, screen) = handOver("TH0001F1")
        val dialog = dialog()
        assertTrue(dialog.hintView.findViewById<TextView>(R.id.hint_message).text.startsWith("This parcel was never scanned for pickup"))
        tap(dialog, R.id.btn_left)
        // The left button starts another activity; its intent is read without launching it.
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(PickupActivity::class.java.name, next.component!!.className)
        assertEquals(QuickInputNumberFragment::class.java.canonicalName, next.getStringExtra(ShellActivity.FRAGMENT_KEY))
        // Building PickupActivity from that intent shows the fragment named in it can be found
        // there.
        val pickup = Robolectric.buildActivity(PickupActivity::class.java, next).setup().get()
        KeeperScreens.find<QuickInputNumberFragment>(pickup)
        // The refused parcel is not added to the handover's scan list.
        assertTrue(screen.scanList.isEmpty())
    }

    @Test
    fun cancelledPickupIsConfirmedPickedUpAgainAndTheScanRetried() {
        val (_, screen) = handOver("TH0001G1")
        // The right button confirms the parcel is picked up again.
        tap(dialog(), R.id.btn_right)
        waitFor { screen.scanList.isNotEmpty() }
        assertTrue(server.paths().toString(), server.paths().contains("POST /api/courier/v1/parcels/TH0001G1/auto_pickup_canceled_parcel"))
        assertEquals("TH0001G1", screen.scanList[0].pno)
        // The creation scan is called twice: once refused, then retried after the re-pickup.
        assertEquals(2, server.paths().count { it.contains("parcels/TH0001G1/delivery_ticket_creation_scan") })
        // After the re-pickup the server records staff 10001 as the parcel's owner.
        assertEquals(10001L, DeliverySupport.endpoints(server).parcels["TH0001G1"]!!.owner)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun parcelToBeReturnedHasItsReturnLabelPrinted() {
        KeeperScreens.loginKeeper(server)
        val printer = PickupScreens.pairPrinter()
        try {
            val screen = KeeperScreens.openTile<ReceiveScanFragment>()
            PickupScreens.typeNumber(screen.requireActivity(), screen, "TH0004D")
            // The print helper taps the dialog's left button and waits on the paired printer.
            PickupScreens.print(screen.requireActivity(), dialog().hintView.findViewById(R.id.btn_left), printer)
            waitFor { printer.pages().isNotEmpty() }
            assertTrue(server.paths().contains("POST /api/courier/v1/parcels/TH0004D/create_return_parcel"))
            assertTrue(printer.pages().toString(), printer.pages().any { it.contains("RTTH0004D") })
            // from the parcel's receiver back to its sender (the printer drops the spaces of names and addresses)
            assertTrue(printer.texts().toString(), printer.texts().any { it.contains("SudaKaew") })
            assertTrue(printer.texts().toString(), printer.texts().any { it.contains("1SilomRoad") })
            // The keeper's received list stays empty, so the parcel was not received.
            assertTrue(KeeperScreens.keeper(server).received.isEmpty())
        } finally {
            // In finally, so it runs even when an assertion fails: the printer's address is
            // attached to null again before the next test.
            PrinterPort.attach("00:11:22:33:44:66", null)
        }
    }
}
