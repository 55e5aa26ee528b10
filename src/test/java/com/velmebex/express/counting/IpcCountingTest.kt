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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.express.AppTestSupport
import com.velmebex.stub.ParcelToolEndpoints
import com.velmebex.widget.dialog.HintDialog

/** IPC counting (menu "ipc_counting" opens IpcCountingScanFragment, which first asks for a batch). */
@RunWith(RobolectricTestRunner::class)
class IpcCountingTest {
    /**
     * The rule is given loginKeeper, so the counting tile opens for a logged-in keeper.
     */
    @get:Rule val standIn = StandInRule(KeeperScreens::loginKeeper)
    private val server get() = standIn.server

    /** Opens the counting tile and starts the new batch B001 in its batch dialog. */
    private fun startBatch(): IpcCountingScanFragment {
        val screen = KeeperScreens.openTile<IpcCountingScanFragment>()
        val activity = screen.requireActivity()
        // The batch dialog is found by its tag, and the cast fails the test at once if that tag
        // holds another fragment.
        val batches = activity.supportFragmentManager.findFragmentByTag("ipc_batch_select_dialog") as BatchSelectFragment
        // The dialog is polled until it shows before its buttons are touched.
        KeeperScreens.waitLong { batches.dialog?.isShowing == true }
        batches.rootView.findViewById<Button>(R.id.open_new_batch).performClick()
        batches.rootView.findViewById<EditText>(R.id.input_batch_no).setText("B001")
        // Open-new-batch, typing the number and create run in that order to make B001.
        batches.rootView.findViewById<Button>(R.id.create_new_batch).performClick()
        val batchNo = activity.findViewById<TextView>(R.id.batch_no_content)
        // Returning only after the screen shows B001 means the later scans go into that batch.
        KeeperScreens.waitLong { batchNo.text.toString() == "B001" }
        return screen
    }

    /** Presses the confirm (left) button of the latest HintDialog once it shows [message]. */
    private fun confirm(message: String) {
        val text = { d: HintDialog -> d.hintView.findViewById<TextView>(com.velmebex.common.R.id.hint_message).text.toString() }
        // The dialog must be showing and must carry exactly this message, so an older dialog still
        // on top is not pressed by mistake.
        KeeperScreens.waitLong { (ShadowDialog.getLatestDialog() as? HintDialog)?.let { it.isShowing && text(it) == message } == true }
        val dialog = ShadowDialog.getLatestDialog() as HintDialog
        // If the wait timed out, this assert reports the expected text next to the text that was
        // actually shown.
        assertEquals(message, text(dialog))
        dialog.hintView.findViewById<TextView>(com.velmebex.common.R.id.btn_left).performClick()
    }

    /** A new batch is started, a code that is no parcel number is refused on the screen, a parcel is counted. */
    @Test
    fun parcelScannedIntoANewBatchIsCounted() {
        val screen = startBatch()
        val activity = screen.requireActivity()

        KeeperScreens.scan(screen, "12345")
        // The toast is read right after the scan, with no wait in between.
        assertEquals(activity.getString(R.string.invalid_counting_pno), ShadowToast.getTextOfLatestToast())
        KeeperScreens.scan(screen, "TH01011ABC1A")
        val count = activity.findViewById<TextView>(R.id.counting_number_content)
        KeeperScreens.waitLong { count.text.toString() == "1" }
        assertEquals("server saw ${server.paths()}, last toast ${ShadowToast.getTextOfLatestToast()}", "1", count.text.toString())
        // The counted parcel must have reached the server through a POST to the order/take path.
        assertTrue(server.paths().any { it.startsWith("POST /api/courier/v1/bs/ipc/counter/order/take") })
    }

    /**
     * A parcel counted in another batch is counted here on confirming the retake, a second scan of it is refused,
     * its row's Return takes it out again, and finishing closes the batch and the screen.
     */
    @Test
    fun parcelOfAnotherBatchIsRetakenReturnedAndTheBatchFinished() {
        val tools = AppTestSupport.part<ParcelToolEndpoints>(server)
        // A001 is seeded with the id 10003L and holds the parcel under another keeper, so the scan
        // into B001 meets a parcel counted in another batch.
        tools.batches["A001"] = 10003L
        tools.batchParcels["A001"] = mutableListOf(mutableMapOf<String, Any>("pno" to "TH01011ABC1A", "staff_info_name" to "Other keeper"))
        val screen = startBatch()
        val activity = screen.requireActivity()
        KeeperScreens.scan(screen, "TH01011ABC1A")
        // The question must name both the parcel and the batch it is counted in.
        confirm("Parcel TH01011ABC1A is counted in batch A001. Count it in this batch?")
        val count = activity.findViewById<TextView>(R.id.counting_number_content)
        KeeperScreens.waitLong { count.text.toString() == "1" }
        assertEquals("server saw ${server.paths()}", "1", count.text.toString())
        // The retake moves the parcel: B001 now holds only it, and A001 is left empty.
        assertEquals(listOf("TH01011ABC1A"), tools.batchParcels["B001"]!!.map { it["pno"] })
        assertTrue(tools.batchParcels["A001"]!!.isEmpty())

        KeeperScreens.scan(screen, "TH01011ABC1A")
        // The second scan of the same parcel is polled for its refusal toast.
        KeeperScreens.waitLong { ShadowToast.getTextOfLatestToast()?.contains("already counted") == true }
        assertEquals("Parcel TH01011ABC1A is already counted in this batch", ShadowToast.getTextOfLatestToast())

        val list = activity.findViewById<RecyclerView>(R.id.counting_recycler)
        // The list is measured with an exact width and an at-most height, then laid out to its
        // measured height, so its rows get view holders.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, list.measuredHeight)
        // Position 1 holds the first parcel row.
        val row = list.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("TH01011ABC1A", row.findViewById<TextView>(R.id.pno_content).text.toString())
        row.findViewById<TextView>(R.id.operate_content).performClick()
        // Return asks for confirmation before the parcel leaves the batch.
        confirm(activity.getString(R.string.confirm_return_counting))
        KeeperScreens.waitLong { count.text.toString() == "0" }
        assertEquals("0", count.text.toString())
        // After the return, the count shows 0 and the server's B001 list is empty.
        assertTrue(tools.batchParcels["B001"]!!.isEmpty())

        activity.findViewById<TextView>(R.id.countingEnd).performClick()
        // Confirming the end finishes the activity, and the server drops B001.
        confirm(activity.getString(R.string.counting_end_confirm))
        KeeperScreens.waitLong { activity.isFinishing }
        assertTrue(activity.isFinishing)
        assertTrue(!tools.batches.containsKey("B001"))
    }

    /**
     * Two counted parcels are returned one after the other: a tap on the second row's Return while the list is still
     * redrawn after the first return does nothing, and the row's Return works once the list shows again.
     */
    @Test
    fun returnTappedWhileTheListRedrawsIsIgnored() {
        val tools = AppTestSupport.part<ParcelToolEndpoints>(server)
        val screen = startBatch()
        val activity = screen.requireActivity()
        val count = activity.findViewById<TextView>(R.id.counting_number_content)
        KeeperScreens.scan(screen, "TH01011ABC1A")
        KeeperScreens.waitLong { count.text.toString() == "1" }
        KeeperScreens.scan(screen, "TH01011ABC2B")
        KeeperScreens.waitLong { count.text.toString() == "2" }

        val list = activity.findViewById<RecyclerView>(R.id.counting_recycler)
        // The layout is wrapped in a lambda because after the first return the list has to be laid
        // out again before its holders match the new data.
        val layOut = {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
            list.layout(0, 0, 1080, list.measuredHeight)
        }
        layOut()
        // The second row's view is kept from before the first return, and the test uses it
        // afterwards.
        val second = list.findViewHolderForAdapterPosition(2)!!.itemView
        assertEquals("TH01011ABC2B", second.findViewById<TextView>(R.id.pno_content).text.toString())
        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<TextView>(R.id.operate_content).performClick()
        confirm(activity.getString(R.string.confirm_return_counting))
        KeeperScreens.waitLong { count.text.toString() == "1" }
        // The latest dialog is recorded so that a later check by identity shows whether the tap
        // raised a new one.
        val shown = ShadowDialog.getLatestDialog()
        second.findViewById<TextView>(R.id.operate_content).performClick()
        // The tap on the kept view, made before the list is laid out again, must leave the same
        // dialog on top.
        assertTrue(ShadowDialog.getLatestDialog() === shown)

        layOut()
        // After the list is laid out again, the second parcel sits at position 1.
        val row = list.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("TH01011ABC2B", row.findViewById<TextView>(R.id.pno_content).text.toString())
        row.findViewById<TextView>(R.id.operate_content).performClick()
        confirm(activity.getString(R.string.confirm_return_counting))
        KeeperScreens.waitLong { count.text.toString() == "0" }
        assertEquals("0", count.text.toString())
        // Both parcels have been returned, so B001 holds none.
        assertTrue(tools.batchParcels["B001"]!!.isEmpty())
    }
}
