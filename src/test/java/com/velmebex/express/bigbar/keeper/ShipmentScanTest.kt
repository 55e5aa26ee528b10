package com.velmebex.express.bigbar.keeper

import org.robolectric.annotation.Config
import com.velmebex.express.upload.NumericAddressShadow
import com.velmebex.express.StandInRule
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.express.pickup.PickupScreens
import com.velmebex.express.bigbar.keeper.KeeperScreens.waitLong
import com.velmebex.express.courier.R
import com.velmebex.express.driveout.DriveOutScanFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The keeper loads parcels onto a van (tile "fajianchucang": proof scan, then the shipment scan). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NumericAddressShadow::class])
class ShipmentScanTest {
    @get:Rule val standIn = StandInRule(KeeperScreens::loginKeeper)
    private val server get() = standIn.server

    /** The tile opens DriveOutScanFragment with TYPE 1; the van's proof is scanned and confirmed, which opens the shipment scan. */
    private fun openShipment(): NewOutScanFragment {
        val proofScreen = KeeperScreens.openTile<DriveOutScanFragment>(Bundle().apply { putInt("TYPE", 1) })
        KeeperScreens.scan(proofScreen, "BKK0001")
        val confirm = proofScreen.requireView().findViewById<TextView>(R.id._confirm)
        waitLong { proofScreen.mData != null }
        assertTrue("server saw ${server.paths()}", proofScreen.mData != null)
        assertEquals("1AB-2345", proofScreen.mData!!.plate_number)
        confirm.performClick()
        val next = KeeperScreens.startedFor<NewOutScanFragment>(proofScreen.requireActivity())
        val screen = KeeperScreens.open<NewOutScanFragment>(next)
        // The screen loads the next stations and the van's loaded parcels in parallel; a scan answered
        // before the loaded list would be wiped from the list when that (older) answer arrives.
        waitLong {
            screen.view?.findViewById<TextView>(R.id.nextText)?.text?.isNotEmpty() == true &&
                screen.view?.findViewById<TextView>(R.id.arrival_number)?.text?.isNotEmpty() == true
        }
        return screen
    }

    @Test
    fun scannedParcelIsLoadedOntoTheVan() {
        val screen = openShipment()
        KeeperScreens.scan(screen, "TH0001A")
        waitLong { screen.scanList.isNotEmpty() }
        assertEquals("TH0001A", screen.scanList[0].pno)
        assertEquals(listOf("TH0001A"), KeeperScreens.keeper(server).proofs["BKK0001"]!!.loaded)
        // The load's refresh shows the van's weight with the parcel (1.2 kg) on it.
        val load = screen.requireView().findViewById<TextView>(R.id._overloading_text)
        assertEquals("0", load.text.toString())
        screen.requireView().findViewById<View>(R.id._overloading_refresh).performClick()
        waitLong { load.text.toString() == "1.20" }
        assertEquals("1.20", load.text.toString())
        // The refresh also asks for the next stores: the van's line goes on from the keeper's store to Chiang Mai only.
        screen.requireView().findViewById<View>(R.id.nextText).performClick()
        val stations = screen.requireView().findViewById<RecyclerView>(R.id.list_reimburse_category)
        waitLong { stations.adapter!!.itemCount == 2 }
        PickupScreens.clickRow(stations, 0)
        assertEquals("TH02(Chiang Mai Hub)", screen.requireView().findViewById<TextView>(R.id.nextText).text.toString())
    }

    @Test
    fun unknownParcelIsRefusedAndNothingIsLoaded() {
        val screen = openShipment()
        KeeperScreens.scan(screen, "TH9999Z")
        waitLong { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Parcel TH9999Z not found", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.scanList.isEmpty())
        assertTrue(KeeperScreens.keeper(server).proofs["BKK0001"]!!.loaded.isEmpty())
    }

    /** By air with a flight number, then by car and by air again: the old flight number is gone, so a scan asks for one. */
    @Test
    fun flightNumberIsAskedForAgainAfterSwitchingToCarAndBack() {
        val screen = openShipment()
        val view = screen.requireView()
        fun choose(transport: Int) {
            view.findViewById<View>(R.id.typeText).performClick()
            screen.typeView.findViewById<View>(transport).performClick()
        }
        fun chooseFirstStation() {
            view.findViewById<View>(R.id.nextText).performClick()
            val stations = view.findViewById<RecyclerView>(R.id.list_reimburse_category)
            waitLong { stations.adapter!!.itemCount > 0 }
            PickupScreens.clickRow(stations, 0)
        }
        choose(R.id.fl_air)
        view.findViewById<View>(R.id.typeKey).performClick()
        view.findViewById<EditText>(R.id.input_type_key).setText("TG123")
        chooseFirstStation()
        assertEquals("TG123", view.findViewById<TextView>(R.id.typeKey).text.toString())
        choose(R.id.fl_car)
        // By car the van's line gives the next station again.
        waitLong { view.findViewById<TextView>(R.id.nextText).text?.isNotEmpty() == true }
        choose(R.id.fl_air)
        chooseFirstStation()
        KeeperScreens.scan(screen, "TH0001A")
        waitLong { ShadowToast.getTextOfLatestToast() == "Enter the flight number first" }
        assertEquals("Enter the flight number first", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.scanList.isEmpty())
        assertTrue(KeeperScreens.keeper(server).proofs["BKK0001"]!!.loaded.isEmpty())
    }
}
