package com.velmebex.express.car_operate

import com.velmebex.express.StandInRule
import com.velmebex.express.AppTestSupport
import com.velmebex.express.delivery.DeliverySupport
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.velmebex.express.bigbar.keeper.KeeperScreens
import com.velmebex.express.bigbar.keeper.KeeperScreens.waitLong
import com.velmebex.express.courier.R
import com.velmebex.express.driveout.CloseCarScanFragment
import com.velmebex.express.driveout.CloseCarSignerFragment
import com.velmebex.express.driveout.OpenCarScanFragment
import com.velmebex.express.upload.NumericAddressShadow
import com.velmebex.widget.dialog.HintDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * Beyond check-in: a van is opened for unloading (tile "open_car": InboundScanFragment -> OpenCarScanFragment)
 * and a van leaves (tile "car_outbound": OutboundScanFragment -> CloseCarScanFragment); both end on the signer screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NumericAddressShadow::class])
class CarUnloadDispatchTest {
    /**
     * The rule is given loginKeeper, so each test starts with a keeper session on the rule's
     * server.
     */
    @get:Rule val standIn = StandInRule(KeeperScreens::loginKeeper)
    /**
     * This getter reads the rule's server when the test body runs.
     */
    private val server get() = standIn.server

    /**
     * The message id comes from the common module's R.
     */
    private fun message(dialog: HintDialog) =
        dialog.hintView.findViewById<TextView>(com.velmebex.common.R.id.hint_message).text.toString()

    /** The signer screen: the driver signs on WriteActivity's pad, the keeper types the signer's name, confirms. */
    private fun signAndConfirm(activity: FragmentActivity) {
        val signer = KeeperScreens.find<CloseCarSignerFragment>(activity)
        DeliverySupport.sign(activity)
        signer.requireView().findViewById<EditText>(R.id.editText).setText("Somsak Driver")
        val confirm = signer.requireView().findViewById<TextView>(R.id._confirm)
        // Confirm is checked before the click, so a confirm that never became enabled fails here
        // and not later as a timeout.
        assertTrue(confirm.isEnabled)
        confirm.performClick()
    }

    /** The van's proof scanned on the unload tile opens the seal scan. */
    private fun openVan(): OpenCarScanFragment {
        val scan = KeeperScreens.openTile<InboundScanFragment>(host = CarOperationActivity::class.java)
        val activity = scan.requireActivity()
        KeeperScreens.scan(scan, "BKK0001")
        // The return type tells find which fragment to look up; the proof scan is what opens it.
        return KeeperScreens.find(activity)
    }

    @Test
    fun openedVanIsUnloadedWithItsSeals() {
        val open = openVan()
        val activity = open.requireActivity()
        // P12345678 is a seal number of the form the screen accepts, unlike the 12345 used in the
        // refusal test.
        KeeperScreens.scan(open, "P12345678")
        open.requireView().findViewById<TextView>(R.id._confrim).performClick()
        (ShadowDialog.getLatestDialog() as HintDialog).hintView.findViewById<TextView>(com.velmebex.common.R.id.btn_right).performClick()
        val tips = KeeperScreens.find<CloseCarSignerFragment>(activity).requireView().findViewById<TextView>(R.id._tips)
        // The tip text shows that the signer screen was opened for the seals just scanned.
        assertEquals("Sign to confirm the seals scanned on this car", tips.text.toString())
        signAndConfirm(activity)
        val proof = KeeperScreens.keeper(server).proofs["BKK0001"]!!
        // The server flag and the result dialog come at different moments, so both are polled
        // together and neither is checked too early.
        waitLong { proof.unloaded && (ShadowDialog.getLatestDialog() as? HintDialog)?.let { message(it).contains("1AB-2345") } == true }
        // The seals stored on the proof must be exactly the one that was scanned.
        assertEquals("server saw ${server.paths()}", listOf("P12345678"), proof.seals)
        assertTrue(message(ShadowDialog.getLatestDialog() as HintDialog).contains("1AB-2345"))
    }

    @Test
    fun sealNumberOfTheWrongFormIsRefused() {
        val open = openVan()
        KeeperScreens.scan(open, "12345")
        // The main looper is idled so the toast posted by the scan is shown before it is read.
        ShadowLooper.idleMainLooper()
        assertEquals(open.getString(R.string.car_tips_must_10), ShadowToast.getTextOfLatestToast())
        // The refused number must not reach the list, and confirm must stay disabled.
        assertTrue(open.mCarNumList.isEmpty())
        assertFalse(open.requireView().findViewById<TextView>(R.id._confrim).isEnabled)
    }

    @Test
    fun vanLeavesWithItsPhotoSealsAndSignature() {
        val screen = KeeperScreens.openTile<OutboundScanFragment>(host = CarOperationActivity::class.java)
        val activity = screen.requireActivity()
        KeeperScreens.scan(screen, "BKK0001")
        // outProofData is set once the server answers the proof scan, and the photo is taken only
        // after that.
        waitLong { screen.outProofData != null }
        // The photo of the van, taken with the picker's camera, goes to the address the server hands out.
        screen.requireView().findViewById<View>(R.id._image).performClick()
        AppTestSupport.takePhoto(activity)
        val next = screen.requireView().findViewById<TextView>(R.id.confirmInput)
        // Next is polled until it is enabled, which covers the time the photo step needs to
        // finish.
        waitLong { next.isEnabled }
        next.performClick()
        val close = KeeperScreens.find<CloseCarScanFragment>(activity)
        KeeperScreens.scan(close, "P12345678")
        close.requireView().findViewById<TextView>(R.id._confrim).performClick()
        signAndConfirm(activity)
        val proof = KeeperScreens.keeper(server).proofs["BKK0001"]!!
        waitLong { proof.dispatched && (ShadowDialog.getLatestDialog() as? HintDialog)?.let { message(it).contains("1AB-2345") } == true }
        // Dispatch seals are kept in outboundSeals, apart from the unload seals list.
        assertEquals("server saw ${server.paths()}", listOf("P12345678"), proof.outboundSeals)
        assertTrue(message(ShadowDialog.getLatestDialog() as HintDialog).contains("1AB-2345"))
    }
}
