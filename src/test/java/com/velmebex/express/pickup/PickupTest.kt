package com.velmebex.express.pickup

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.provider.CallLog
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.gson.Gson
import com.velmebex.core.activity.ShellActivity
import com.velmebex.express.AppTestSupport
import com.velmebex.express.AppTestSupport.waitFor
import com.velmebex.express.bigbar.courier.BigCustPickupFragment
import com.velmebex.express.courier.R
import com.velmebex.express.pickup.type1.PickDetailFragment
import com.velmebex.express.pickup.type1.StandardInputNumberFragment
import com.velmebex.express.pickup.type2.KAPickDetailFragment
import com.velmebex.express.pickup.type4.TypeFourPickDetailFragment
import com.velmebex.express.pickup.type5.TypeFivePickupDetailFragment
import com.velmebex.express.pickup.type6.T6PickDetailFragment
import com.velmebex.express.task.data.PickupData
import com.velmebex.stub.CourierServer
import com.velmebex.stub.PickupEndpoints
import com.velmebex.widget.dialog.HintDialog
import com.velmebex.widget.tabview.TabView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Pickup jobs from the app's start: log in, then open the pickup screen the way a Task-tab pickup
 * row opens it (TaskFragment.pickupClick: PickupActivity with the screen's class name, the task id
 * and the task), against the courier server stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class PickupTest {
    private lateinit var server: CourierServer

    @Before
    fun logIn() {
        server = AppTestSupport.startServer()
        AppTestSupport.login(server)
    }

    @After
    fun stopServer() {
        server.stop()
    }

    /** PickupActivity as TaskFragment opens a started pickup row of the task's category. */
    private fun openPickup(screen: Class<*>, taskId: Int): PickupActivity = PickupScreens.open(server, screen, taskId)

    private fun tabText(activity: PickupActivity, id: Int): String =
        activity.findViewById<TabView>(id).tvMiddle.text.toString()

    /** Job 12: a 7-Eleven (speed_d) pickup shows the orders the server says are still to collect. */
    @Test
    fun sevenElevenPickupShowsTheOrdersToCollect() {
        val activity = openPickup(TypeFourPickDetailFragment::class.java, 503)
        waitFor { activity.mTypeFourPickDetail != null }
        assertTrue(server.paths().contains("GET /api/courier/v1/speed_d/pickup/503/detail"))
        assertEquals(2, activity.mTypeFourPickDetail!!.not_collected_parcels.size)
        assertEquals("2", tabText(activity, R.id.unPickupNumber))
        assertEquals("0", tabText(activity, R.id.parcelNumber))
    }

    /** Job 13: a JD pickup shows its one order to collect. */
    @Test
    fun jdPickupShowsTheOrderToCollect() {
        val activity = openPickup(TypeFivePickupDetailFragment::class.java, 504)
        waitFor { activity.mTypeFivePickDetail != null }
        assertTrue(server.paths().contains("GET /api/courier/v1/jd/pickup/504/detail"))
        assertNotNull("toast: " + ShadowToast.getTextOfLatestToast() + " calls: " + server.paths(), activity.mTypeFivePickDetail)
        assertEquals("TH0000JD0001", activity.mTypeFivePickDetail!!.not_collected_parcels[0].pno)
    }

    /** Job 14: a flash_home (type 6) pickup loads its task from the server; "pick up" opens the parcels still to collect. */
    @Test
    fun flashHomePickupOpensTheParcelsToCollect() {
        PickupEndpoints.of(server).addPickup(606, 10001, 6, "Flash Home Silom", "0878901234")
        val activity = openPickup(T6PickDetailFragment::class.java, 606)
        waitFor { activity.mPickupDetail != null }
        assertTrue(server.paths().contains("GET /api/courier/v1/ticket/pickups/606"))
        assertEquals("1", tabText(activity, R.id.unPickupNumber))
        activity.findViewById<android.view.View>(R.id.tvPickup).performClick()
        waitFor { activity.topFragment is UnPickupFragment }
        assertTrue(activity.topFragment.toString(), activity.topFragment is UnPickupFragment)
    }

    /** Job 9: a standard pickup's detail shows the counts the server holds for it. */
    @Test
    fun standardPickupDetailShowsTheServersCounts() {
        val activity = openPickup(PickDetailFragment::class.java, 501)
        waitFor { activity.mPickupDetail != null }
        assertTrue(server.paths().contains("GET /api/courier/v1/ticket/pickups/501"))
        assertEquals(2, activity.mPickupDetail!!.not_collected_parcel_number)
        waitFor { tabText(activity, R.id.unPickupNumber) == "2" }
        assertEquals("2", tabText(activity, R.id.unPickupNumber))
        assertEquals("0", tabText(activity, R.id.parcelNumber))
    }

    /**
     * Jobs 10 and the big-customer pickup: a key-account pickup opens its weighing list; a scanned order of the
     * customer is collected by the server and listed; a number that is not one of its orders is refused.
     */
    @Test
    fun keyAccountPickupCollectsAScannedOrder() {
        // the weighing list reads the phone's call log for the last call to the customer
        Robolectric.buildContentProvider(NoCallsLog::class.java).create(CallLog.AUTHORITY)
        val activity = openPickup(KAPickDetailFragment::class.java, 505)
        waitFor { activity.mPickupDetail != null }
        activity.findViewById<View>(R.id.tvPickup).performClick()
        waitFor { activity.topFragment is BigCustPickupFragment }
        val screen = activity.topFragment as BigCustPickupFragment
        screen.scanResult("TH0000KA0001", true, null)
        waitFor { screen.requireView().findViewById<TextView>(R.id.pick_number).text.toString() == "1" }
        assertEquals("1", screen.requireView().findViewById<TextView>(R.id.pick_number).text.toString())
        assertEquals(listOf("TH0000KA0001"), PickupEndpoints.of(server).pickups[505]!!.collected.map { it["pno"] })
        assertEquals(1, activity.mPickupDetail!!.collected_parcel_number)

        val toast = ShadowToast.getTextOfLatestToast()
        screen.scanResult("TH0000XX9999", true, null)
        waitFor { ShadowToast.getTextOfLatestToast() != toast }
        assertEquals("TH0000XX9999 is not an order of this customer", ShadowToast.getTextOfLatestToast())
        assertEquals(1, PickupEndpoints.of(server).pickups[505]!!.collected.size)
    }

    private fun clickLeft(dialog: HintDialog) = dialog.hintView.findViewById<View>(com.velmebex.common.R.id.btn_left).performClick()

    /**
     * Job 15 (the menu's manual entry "tiandan"): a typed phone number finds the customer, who has an open task but
     * is collected without it; a white-listed customer goes straight to the detail of a pickup without a task.
     */
    @Test
    fun manualNumberInputOpensAPickupWithoutATask() {
        val intent = Intent(RuntimeEnvironment.getApplication(), PickupActivity::class.java)
            .putExtra(ShellActivity.FRAGMENT_KEY, StandardInputNumberFragment::class.java.canonicalName)
            .putExtra(ShellActivity.PARAMS_KEY, Bundle().apply { putBoolean("canSkip", true) })
        val activity = Robolectric.buildActivity(PickupActivity::class.java, intent).setup().get()
        val confirm = activity.findViewById<View>(R.id.phoneConfirm)
        activity.findViewById<EditText>(R.id.inputCellPhone).setText("081234")
        assertTrue(!confirm.isEnabled)
        activity.findViewById<EditText>(R.id.inputCellPhone).setText("0812345678")
        confirm.performClick()
        waitFor { ShadowDialog.getLatestDialog() is HintDialog }
        clickLeft(ShadowDialog.getLatestDialog() as HintDialog)
        // the customer's open task 501 is offered; the courier collects without it
        waitFor { server.paths().contains("GET /api/courier/v1/ticket/pickup_list/CL501") && ShadowDialog.getLatestDialog()!!.isShowing }
        clickLeft(ShadowDialog.getLatestDialog() as HintDialog)
        waitFor { activity.topFragment is PickDetailFragment }
        assertTrue(server.paths().contains("GET /api/courier/v1/ticket/pickups/approve_record/CL501"))
        assertEquals(-1, activity.mPickTaskDetail!!.id)
        assertEquals("0812345678", activity.mPickTaskDetail!!.src_phone)
        assertEquals("CL501", activity.mPickTaskDetail!!.client_id)
    }
}

/** The phone's call log (CallLog.Calls), which the test device lacks: no calls were made. */
class NoCallsLog : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?,
                       sortOrder: String?): Cursor = MatrixCursor(projection ?: arrayOf())
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}
