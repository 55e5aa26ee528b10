package com.velmebex.express.counting

import com.velmebex.express.StandInRule
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.velmebex.express.bigbar.keeper.KeeperScreens
import com.velmebex.express.counting.ui.BatchSelectFragment
import com.velmebex.express.counting.ui.IpcCountingScanFragment
import com.velmebex.express.courier.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Job 36: IPC counting (menu "ipc_counting" opens IpcCountingScanFragment, which first asks for a batch). */
@RunWith(RobolectricTestRunner::class)
class IpcCountingTest {
    @get:Rule val standIn = StandInRule(KeeperScreens::loginKeeper)
    private val server get() = standIn.server

    /** A new batch is started, a code that is no parcel number is refused on the screen, a parcel is counted. */
    @Test
    fun parcelScannedIntoANewBatchIsCounted() {
        val screen = KeeperScreens.openTile<IpcCountingScanFragment>()
        val activity = screen.requireActivity()
        val batches = activity.supportFragmentManager.findFragmentByTag("ipc_batch_select_dialog") as BatchSelectFragment
        KeeperScreens.waitLong { batches.dialog?.isShowing == true }
        batches.rootView.findViewById<Button>(R.id.open_new_batch).performClick()
        batches.rootView.findViewById<EditText>(R.id.input_batch_no).setText("B001")
        batches.rootView.findViewById<Button>(R.id.create_new_batch).performClick()
        val batchNo = activity.findViewById<TextView>(R.id.batch_no_content)
        KeeperScreens.waitLong { batchNo.text.toString() == "B001" }

        screen.scanResult("12345", true)
        assertEquals(activity.getString(R.string.invalid_counting_pno), ShadowToast.getTextOfLatestToast())
        screen.scanResult("TH01011ABC1A", true)
        val count = activity.findViewById<TextView>(R.id.counting_number_content)
        KeeperScreens.waitLong { count.text.toString() == "1" }
        assertEquals("server saw ${server.paths()}, last toast ${ShadowToast.getTextOfLatestToast()}", "1", count.text.toString())
        assertTrue(server.paths().any { it.startsWith("POST /api/courier/v1/bs/ipc/counter/order/take") })
    }
}
