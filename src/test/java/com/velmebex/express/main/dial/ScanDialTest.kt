package com.velmebex.express.main.dial

import com.velmebex.express.StandInRule
import android.view.View
import android.widget.TextView
import com.velmebex.express.bigbar.keeper.KeeperScreens
import com.velmebex.express.courier.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 8, scan-dial: a scanned parcel number puts its receiver's phone on the dial pad. */
@RunWith(RobolectricTestRunner::class)
class ScanDialTest {
    @get:Rule val standIn = StandInRule(KeeperScreens::loginKeeper)

    @Test
    fun scannedParcelPutsItsReceiversPhoneOnTheDialPad() {
        val screen = KeeperScreens.openTile<ScanDialFragment>()
        val view = screen.requireView()
        KeeperScreens.scan(screen, "TH-0001/A")
        val number = view.findViewById<TextView>(R.id.dialNumber)
        KeeperScreens.waitLong { number.text.toString() == "0812345678" }
        assertEquals("0812345678", number.text.toString())
        // the parcel has not been handed over (state 1): the hand-over tips show
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id._handover_tips).visibility)
    }
}
