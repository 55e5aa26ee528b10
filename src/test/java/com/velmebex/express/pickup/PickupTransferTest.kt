package com.velmebex.express.pickup

import org.robolectric.annotation.Config
import com.velmebex.express.main.ShadowWordUtil
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.express.AppTestSupport
import com.velmebex.express.AppTestSupport.waitFor
import com.velmebex.express.courier.R
import com.velmebex.express.pickup.type1.ConvertTaskDetailsFragment
import com.velmebex.express.util.DateTimeUtils
import com.velmebex.stub.CourierServer
import com.velmebex.stub.PickupEndpoints
import com.velmebex.widget.dialog.HintDialog
import com.velmebex.widget.tabview.TabView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Calendar
import java.util.TimeZone

/**
 * From a pickup task's detail (ConvertTaskDetailsFragment, as a task row opens a task not started yet) the
 * courier hands the task to a colleague or a store, or moves its pickup time; each needs a call first (to the colleague
 * or the store, or about the task), which the call table records.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWordUtil::class], instrumentedPackages = ["com.velmebex.express.util.WordUtil"])
class PickupTransferTest {
    private lateinit var server: CourierServer
    private val zone: TimeZone = TimeZone.getDefault()

    @Before
    fun logIn() {
        server = AppTestSupport.startServer()
        AppTestSupport.login(server)
        PickupScreens.waitForConfig("pickup_transfer_reason_category", 2)
        PickupEndpoints.of(server).pickups[501]!!.fields["start_enabled"] = false
    }

    @After
    fun stopServer() {
        TimeZone.setDefault(zone)
        server.stop()
    }

    private fun openTask(): PickupActivity {
        val activity = PickupScreens.open(server, ConvertTaskDetailsFragment::class.java, 501)
        waitFor { activity.topFragment is ConvertTaskDetailsFragment }
        return activity
    }

    /** After a call to [number] (none if null), the task opened and "transfer" tapped: the screen and its listed reasons. */
    private fun openTransfer(number: String?): Pair<PickupActivity, RecyclerView> {
        number?.let { PickupScreens.called(it) }
        val activity = openTask()
        activity.findViewById<View>(R.id.tvPickupTransfer).performClick()
        waitFor { activity.topFragment is TransferOderChoseFragment }
        val reasons = activity.topFragment.requireView().findViewById<RecyclerView>(R.id._recycler)
        waitFor { (reasons.adapter?.itemCount ?: 0) > 0 }
        return activity to reasons
    }

    /** Transfer, my reason "Vehicle broken down", the colleague's row: the confirm dialog it shows. */
    private fun chooseColleague(activity: PickupActivity, reasons: RecyclerView): HintDialog {
        assertEquals(1, reasons.adapter!!.itemCount)
        PickupScreens.clickRow(reasons, 0)
        waitFor { activity.topFragment is TransferOrderColleagueFragmentNew }
        val colleagues = activity.topFragment.requireView().findViewById<RecyclerView>(R.id._recycler)
        waitFor { (colleagues.adapter?.itemCount ?: 0) > 0 }
        PickupScreens.clickRow(colleagues, 0)
        waitFor { ShadowDialog.getLatestDialog() is HintDialog }
        return ShadowDialog.getLatestDialog() as HintDialog
    }

    private fun left(dialog: HintDialog) = dialog.hintView.findViewById<View>(com.velmebex.common.R.id.btn_left).performClick()

    /** A task whose only note for the courier is its speed note shows that note on its detail. */
    @Test
    fun speedNoteAloneIsShownOnTheTask() {
        PickupEndpoints.of(server).pickups[501]!!.fields["speed_note"] = "Collect before 3 pm"
        val note = openTask().findViewById<TextView>(R.id.courierNote)
        assertEquals(View.VISIBLE, note.visibility)
        assertEquals("*Collect before 3 pm", note.text.toString())
    }

    @Test
    fun transferAPickupToAColleagueICalled() {
        server.addStaff(CourierServer.Staff(10004, "Niran Courier", "courier456", 1, "TH01010101"))
        val (activity, reasons) = openTransfer("0810004")
        left(chooseColleague(activity, reasons))
        waitFor { activity.isFinishing }

        assertTrue(activity.isFinishing)
        assertEquals(activity.getString(R.string.hint_transfer_success), ShadowToast.getTextOfLatestToast())
        val pickups = PickupEndpoints.of(server)
        assertEquals(10004L, pickups.pickups[501]!!.staffId)
        // the task has left my task list and is on the colleague's
        assertFalse(pickups.pickupTasksOf(10001).any { (it["id"] as Number).toInt() == 501 })
        assertTrue(pickups.pickupTasksOf(10004).any { (it["id"] as Number).toInt() == 501 })
    }

    /** "Outside my area" hands the task to a store (TransferOrderStoreFragment): after a call to the store the server moves it there. */
    @Test
    fun transferAPickupToAStoreICalled() {
        val (activity, reasons) = openTransfer("020000000")
        activity.findViewById<View>(R.id._transfer_other).performClick()
        PickupScreens.clickRow(reasons, 0)
        waitFor { activity.topFragment is TransferOrderStoreFragment }
        val stores = activity.topFragment.requireView().findViewById<RecyclerView>(R.id._recycler)
        waitFor { (stores.adapter?.itemCount ?: 0) > 0 }
        PickupScreens.clickRow(stores, 1)
        waitFor { ShadowDialog.getLatestDialog() is HintDialog }
        left(ShadowDialog.getLatestDialog() as HintDialog)
        waitFor { activity.isFinishing }

        val pickup = PickupEndpoints.of(server).pickups[501]!!
        assertEquals("TH01010103", pickup.storeId)
        assertEquals(0L, pickup.staffId)
    }

    /** Without a call to the colleague the app refuses to transfer and asks for one; the server is not asked. */
    @Test
    fun noTransferWithoutACallToTheColleague() {
        // a colleague no call of this device has reached
        server.addStaff(CourierServer.Staff(10005, "Wichai Courier", "courier789", 1, "TH01010101"))
        val (activity, reasons) = openTransfer(null)
        val confirm = chooseColleague(activity, reasons)
        left(confirm)
        val message = activity.getString(R.string.transfer_failed_please_contact)
        fun shown() = (ShadowDialog.getLatestDialog() as? HintDialog)?.hintView
            ?.findViewById<TextView>(com.velmebex.express.update.R.id.hint_message)?.text?.toString()
        waitFor { ShadowDialog.getLatestDialog() !== confirm && shown() == message }

        assertEquals(message, shown())
        assertFalse(activity.isFinishing)
        assertEquals(10001L, PickupEndpoints.of(server).pickups[501]!!.staffId)
        assertFalse(server.paths().any { it.endsWith("/new_transfer") })
    }

    @Test
    fun changeThePickupTimeAfterCallingTheCustomer() {
        // The picker offers today's times from now on; a local noon leaves it hours to offer.
        val utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - utcHour)))
        val activity = openTask()
        // before a call about the task the app asks for one (pick_hint_dial_view); "continue" closes the prompt
        activity.findViewById<View>(R.id._change_time).performClick()
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.findViewById<View>(R.id.dialPhone) != null }
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(activity.getString(R.string.custmerChangeTimeTagHint), ask.findViewById<TextView>(R.id.operateHint).text.toString())
        ask.findViewById<View>(R.id.continueOperate).performClick()
        assertFalse(ask.isShowing)
        PickupScreens.called("0812345678", ticketId = 501)
        activity.findViewById<View>(R.id._change_time).performClick()
        val title = activity.getString(R.string.changeTimeTitle)
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.let { it.isShowing && org.robolectric.Shadows.shadowOf(it).title?.toString() == title } == true }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val pickup = PickupEndpoints.of(server).pickups[501]!!
        waitFor { server.paths().any { it.endsWith("/ticket/pickups/501/revision_time") } }
        val changeTime = activity.findViewById<TabView>(R.id.changeTime)
        waitFor { changeTime.visibility == View.VISIBLE }

        val at = (pickup.fields["desired_pickup_at"] as Number).toLong()
        assertTrue(at > System.currentTimeMillis() / 1000)
        assertEquals(DateTimeUtils.getStandardDate(at), changeTime.tvMiddle.text.toString())
        assertEquals(9, activity.mPickTaskDetail!!.marker_category)
    }
}
