/*
 * Runs the keeper's arrival and unloading flow, with a rule that logs in as the keeper before each
 * test. scanProof opens the van-proof screen with TYPE 0 and scans a proof number. The proof
 * screen's confirm then starts the arrival scan, and the intent it starts carries the
 * OutProofData. Both unloading tests go through finishUnloading and then read the proof's record
 * on the server through KeeperScreens.keeper.
 */
package com.velmebex.express.bigbar.keeper

import com.velmebex.express.StandInRule
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.velmebex.express.bigbar.keeper.KeeperScreens.waitLong
import com.velmebex.express.courier.R
import com.velmebex.express.driveout.DriveOutScanFragment
import com.velmebex.express.driveout.OutProofData
import com.velmebex.express.main.CourierShellActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Arrival and unloading (tile "daojianrucang": the van's proof, the arrival scan, then the end of unloading). */
@RunWith(RobolectricTestRunner::class)
class ArrivalScanTest {
    /**
     * KeeperScreens.loginKeeper is passed, so each test starts logged in as the keeper.
     */
    @get:Rule val standIn = StandInRule(KeeperScreens::loginKeeper)
    private val server get() = standIn.server

    /**
     * Returns only once mData is set, that is, once the lookup of BKK0001 has been applied to the
     * screen.
     */
    private fun scanProof(): DriveOutScanFragment {
        val proofScreen = KeeperScreens.openTile<DriveOutScanFragment>(Bundle().apply { putInt("TYPE", 0) })
        KeeperScreens.scan(proofScreen, "BKK0001")
        waitLong { proofScreen.mData != null }
        return proofScreen
    }

    private fun finishUnloading(proofScreen: DriveOutScanFragment) {
        // Taps finish, then takes the latest dialog as an AlertDialog and accepts it with the
        // positive button.
        proofScreen.requireView().findViewById<TextView>(R.id._finish_unload).performClick()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun parcelsArriveOffTheVanAndUnloadingIsFinished() {
        val proofScreen = scanProof()
        proofScreen.requireView().findViewById<TextView>(R.id._confirm).performClick()
        // Takes the first started intent that names NewArrivalScanFragment and passes over any
        // others.
        val next = KeeperScreens.startedFor<NewArrivalScanFragment>(proofScreen.requireActivity())
        // The OutProofData stored under packNubm must be the proof scanned, BKK0001.
        assertEquals("BKK0001", (next.getBundleExtra("params")!!.getSerializable("packNubm") as OutProofData).id)
        // The arrival screen opens in a new activity while proofScreen stays alive, so its finish
        // button can still be used afterwards.
        val screen = KeeperScreens.open<NewArrivalScanFragment>(next)
        KeeperScreens.scan(screen, "TH0003C")
        waitLong { screen.scanList.isNotEmpty() }
        assertEquals("TH0003C", screen.scanList[0]!!.pno)
        // The server's arrived list for the proof must hold exactly the one scanned parcel.
        assertEquals(listOf("TH0003C"), KeeperScreens.keeper(server).proofs["BKK0001"]!!.arrived)

        val finish = proofScreen.requireView().findViewById<TextView>(R.id._finish_unload)
        assertEquals(View.VISIBLE, finish.visibility)
        finishUnloading(proofScreen)
        // The finish button becomes disabled once the request has been handled.
        waitLong { !finish.isEnabled }
        assertTrue(KeeperScreens.keeper(server).proofs["BKK0001"]!!.unloadingFinished)
    }

    @Test
    fun unloadingFinishedElsewhereIsRefused() {
        val proofScreen = scanProof()
        // Marking the proof as finished on the server after the scan makes the next finish request
        // fail.
        KeeperScreens.keeper(server).proofs["BKK0001"]!!.unloadingFinished = true
        val finish = proofScreen.requireView().findViewById<TextView>(R.id._finish_unload)
        finishUnloading(proofScreen)
        waitLong { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Unloading of this van is already finished", ShadowToast.getTextOfLatestToast())
        // The button also ends disabled after a refusal.
        assertFalse(finish.isEnabled)
    }

    /** Skip on the van's proof screen opens the arrival scan without a proof. */
    @Test
    fun skipOpensTheArrivalScan() {
        // Opened without scanning any proof.
        val proofScreen = KeeperScreens.openTile<DriveOutScanFragment>(Bundle().apply { putInt("TYPE", 0) })
        proofScreen.requireView().findViewById<TextView>(R.id._skip).performClick()
        val next = shadowOf(proofScreen.requireActivity()).nextStartedActivity
        assertEquals(CourierShellActivity::class.java.name, next.component!!.className)
        // The started intent must name ArrivalScanFragment, not NewArrivalScanFragment.
        assertEquals(ArrivalScanFragment::class.java.canonicalName, next.getStringExtra("fragment_class_name"))
        val screen = KeeperScreens.open<ArrivalScanFragment>(next)
        waitLong { screen.isResumed }
        assertTrue(screen.isResumed)
    }
}
