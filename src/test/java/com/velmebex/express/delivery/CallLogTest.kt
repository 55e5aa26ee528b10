package com.velmebex.express.delivery

import android.Manifest
import android.widget.EditText
import com.velmebex.express.main.CourierShellActivity
import com.velmebex.express.main.ExpressActivity
import com.velmebex.express.main.MainPartSupport
import com.velmebex.express.main.ShadowWordUtil
import com.velmebex.widget.input.DialKeyboardView
import org.robolectric.RuntimeEnvironment
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.CallLog
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.express.main.adapter.TaskListAdapter
import android.widget.TextView
import com.velmebex.express.AppTestSupport
import com.velmebex.express.AppTestSupport.waitFor
import com.velmebex.express.configuration.data.ContactItem
import com.velmebex.express.courier.R
import com.velmebex.express.delivery.DeliverySupport.openDelivery
import com.velmebex.express.helper.DeliveryHelper
import com.velmebex.express.upload.NumericAddressShadow
import com.velmebex.stub.CourierServer
import com.velmebex.widget.dialog.HintDialog
import com.velmebex.express.view.CallDialog
import com.google.android.material.tabs.TabLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.Executors

/**
 * A call to the customer from a delivery task is logged (the app's contact log, contactsDao) for the
 * task's parcel when the call ends. The call and the call log are the device's: the test plays the phone's
 * call states to the listener the screen registered, and a call-log provider holds what the phone recorded.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NumericAddressShadow::class])
class CallLogTest {
    private lateinit var server: CourierServer

    @Before
    fun setUp() {
        server = AppTestSupport.startServer()
        AppTestSupport.login(server)
        Robolectric.setupContentProvider(PhoneCallLog::class.java, CallLog.AUTHORITY)
        PhoneCallLog.rows.clear()
    }

    @After
    fun stopServer() = server.stop()

    /** The app's contact log for a parcel, read off the main thread as Room wants. */
    private fun loggedCalls(pno: String): List<ContactItem> =
        Executors.newSingleThreadExecutor().submit<List<ContactItem>> { DeliveryHelper.deliveryService.queryItemsByPno(pno) }.get()

    /** Dials from the task's call button and returns the call-state listener the screen registered. */
    private fun dialFromTask(activity: DeliveryActivity): PhoneStateListener {
        activity.findViewById<View>(R.id.ll_call).performClick()
        (ShadowDialog.getLatestDialog() as HintDialog).hintView.findViewById<TextView>(R.id.btn_left).performClick()
        assertEquals("tel:0812345678", shadowOf(activity).nextStartedActivity.data.toString())
        return shadowOf(activity.getSystemService(TelephonyManager::class.java)).listener
    }

    /** The phone plays a call of [seconds] to the receiver of TH0001A1, dialled 20 s ago and ending (idle) with [idleNumber]; it is logged once more. */
    private fun playCall(phone: PhoneStateListener, seconds: Long, idleNumber: String = "0812345678") {
        val before = loggedCalls("TH0001A1").size
        phone.onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, "0812345678")
        val now = System.currentTimeMillis()
        PhoneCallLog.rows.add(arrayOf("0812345678", seconds, CallLog.Calls.OUTGOING_TYPE, now - 20_000, now))
        phone.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, idleNumber)
        waitFor { loggedCalls("TH0001A1").size > before }
        assertEquals(before + 1, loggedCalls("TH0001A1").size)
    }

    @Test
    fun finishedCallIsLoggedForTheTasksParcel() {
        // The phone's call log: dialled 20 s ago, 12 s of talk.
        playCall(dialFromTask(openDelivery("TH0001A1")), 12L)
        val call = loggedCalls("TH0001A1").single()
        assertEquals("0812345678", call.number)
        assertEquals(12L, call.duration)
        assertEquals(8L, call.diabolo_duration)
        assertEquals(10001L, call.staff_info_id)
        assertEquals(2, call.ticket_type)
    }

    @Test
    fun idleStateWithoutACallLogsNothing() {
        val phone = dialFromTask(openDelivery("TH0001A1"))
        // The phone reports its current state (idle) as soon as a listener is registered.
        val now = System.currentTimeMillis()
        PhoneCallLog.rows.add(arrayOf("0812345678", 30L, CallLog.Calls.OUTGOING_TYPE, now - 86_400_000, now - 86_000_000))
        phone.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "0812345678")
        Thread.sleep(300)
        ShadowLooper.idleMainLooper()
        assertTrue(loggedCalls("TH0001A1").isEmpty())
    }

    /** The phone commonly reports the end of a call (idle) without its number: the call is logged all the same. */
    @Test
    fun callEndedWithoutItsNumberIsLogged() {
        playCall(dialFromTask(openDelivery("TH0001A1")), 12L, idleNumber = "")
        assertEquals("0812345678", loggedCalls("TH0001A1").first().number)
    }

    /**
     * Scan-dial from the main screen's Me tab: a forwarding number typed on its pad is looked up on the server, the
     * dial key calls the real phone behind it, and the finished call (a number of no task) goes to the pub host.
     */
    @Test
    @Config(shadows = [NumericAddressShadow::class, ShadowWordUtil::class], instrumentedPackages = ["com.velmebex.express.util.WordUtil"])
    fun scanDialFromTheMeTabCallsTheForwardedNumberAndReportsTheCall() {
        val main = MainPartSupport.endpoints(server)
        main.addForwardNumber("20001234", "0819998877")
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        val home = Robolectric.buildActivity(ExpressActivity::class.java, AppTestSupport.login(server)).setup().get()
        home.findViewById<View>(R.id.btnMe).performClick()
        home.findViewById<View>(R.id.ll_me_dial).performClick()
        val dial = Robolectric.buildActivity(CourierShellActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        // The dial guide, then the scan guide under it, show over the pad the first time; a tap on the top one closes it.
        for (text in listOf(R.string.dial_guide_text, R.string.scan_guide_text)) {
            waitFor { (topGuide(dial)?.getChildAt(0) as? TextView)?.text == dial.getString(text) }
            topGuide(dial)!!.performClick()
        }
        waitFor { topGuide(dial) == null }
        val number = dial.findViewById<EditText>(R.id.dialNumber)
        number.setText("20001234")
        waitFor { dial.findViewById<View>(R.id._f_number).visibility == View.VISIBLE }
        dial.findViewById<DialKeyboardView>(R.id.dialKeyboardView).getDialBtn().performClick()
        waitFor { shadowOf(dial).peekNextStartedActivity() != null }
        assertEquals("tel:0819998877", shadowOf(dial).nextStartedActivity.data.toString())

        val phone = shadowOf(dial.getSystemService(TelephonyManager::class.java)).listener
        phone.onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, "0819998877")
        val now = System.currentTimeMillis()
        PhoneCallLog.rows.add(arrayOf("0819998877", 25L, CallLog.Calls.OUTGOING_TYPE, now - 30_000, now))
        phone.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "0819998877")
        waitFor { main.systemCalls.isNotEmpty() }
        assertEquals("server saw ${server.paths()}", 1, main.systemCalls.size)
        val call = main.systemCalls.single()
        assertEquals(10001L, call["staff_info_id"])
        assertEquals("0819998877", call["phone"])
        assertEquals(25L, call["call_duration"])
        assertTrue(server.paths().contains("POST /api/pub/v1/courier/system_phone_contact"))
    }

    /** The guide drawn on top (the last one laid out), if one is shown. */
    private fun topGuide(activity: android.app.Activity): ViewGroup? {
        fun all(v: View): Sequence<View> = sequenceOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { all(g.getChildAt(it)) } } ?: emptySequence())
        return all(activity.window.decorView).lastOrNull { it.id == R.id.guideContainer } as ViewGroup?
    }

    /**
     * A delivery row of a task to be called first (the server's pre-call switch, here turned on for courier 10001) offers
     * the call on the Task tab: the dial key dials the receiver, and the finished call is logged for the row's parcel.
     */
    @Test
    @Config(shadows = [NumericAddressShadow::class, ShadowWordUtil::class], instrumentedPackages = ["com.velmebex.express.util.WordUtil"])
    fun deliveryRowOffersTheCallAndLogsItForItsParcel() {
        server.addStaff(CourierServer.Staff(10001, "Somchai Courier", "courier123", 1, "TH01010101", "pickup_warehouse_enable",
            "ipc_display_enabled", "wage_display", "mileage_record_enabled", "pre_call_switch"))
        val home = Robolectric.buildActivity(ExpressActivity::class.java, AppTestSupport.login(server)).setup().get()
        val list = home.findViewById<RecyclerView>(R.id.taskListView)
        // The row is tapped once the list has settled (a redraw drops the row's position until the next layout).
        waitFor {
            list.measure(0, 0); list.layout(0, 0, 1080, 1920)
            list.findViewHolderForAdapterPosition(0)?.itemView?.performClick()
            ShadowDialog.getShownDialogs().any { it is HintDialog }
        }
        // (the main screen's clock-in prompt may show too)
        val offer = ShadowDialog.getShownDialogs().filterIsInstance<HintDialog>()
        assertEquals("rows ${(list.adapter as? TaskListAdapter)?.mTaskDataList}", 1, offer.size)
        offer.single().hintView.findViewById<TextView>(R.id.btn_right).performClick()
        callFromTaskTab(home)
    }

    /**
     * The Task tab dialled the receiver of TH0001A1: the phone plays the call, and it is logged for the parcel (the app's
     * database outlives a test, so the log may hold an earlier test's call).
     */
    private fun callFromTaskTab(home: ExpressActivity) {
        val dialled = generateSequence { shadowOf(home).nextStartedActivity }.first { it.data?.scheme == "tel" }
        assertEquals("tel:0812345678", dialled.data.toString())
        playCall(shadowOf(home.getSystemService(TelephonyManager::class.java)).listener, 15L)
        assertEquals(15L, loggedCalls("TH0001A1").first().duration)
    }

    /**
     * Customers' calls the courier missed show over the Task tab, by list (the pickup's sender, the delivery's
     * receiver, a number of no task) with the answer rate; a row's call dials the number and is logged for its parcel,
     * and close stops listening to the phone.
     */
    @Test
    @Config(shadows = [NumericAddressShadow::class, ShadowWordUtil::class], instrumentedPackages = ["com.velmebex.express.util.WordUtil"])
    fun missedCallsShowOverTheTaskTabAndARowCallsBack() {
        val main = MainPartSupport.endpoints(server)
        for (phone in listOf("0812345678", "0812345678", "0898765432", "0811112222")) main.customerCall(server, 10001, phone, false)
        main.customerCall(server, 10001, "0898765432", true)
        val home = Robolectric.buildActivity(ExpressActivity::class.java, AppTestSupport.login(server)).setup().get()
        waitFor { ShadowDialog.getShownDialogs().any { it is CallDialog } }
        val dialog = ShadowDialog.getShownDialogs().filterIsInstance<CallDialog>().single()
        val tabs = dialog.findViewById<TabLayout>(R.id.missed_call_tab)
        assertEquals(listOf("Senders(1)", "Recipients(1)", "Unknown numbers(1)"), (0..2).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals("Answer rate：20%", dialog.findViewById<TextView>(R.id.call_tips).text.toString())
        tabs.getTabAt(1)!!.select()
        val rows = dialog.findViewById<RecyclerView>(R.id._recycler)
        rows.measure(0, 0); rows.layout(0, 0, 1080, 1920)
        val row = rows.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("0812345678（2）", row.findViewById<TextView>(R.id.phone_num).text.toString())
        row.performClick()
        callFromTaskTab(home)
        dialog.findViewById<View>(R.id.close_dialog).performClick()
        assertFalse(dialog.isShowing)
        assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(home.getSystemService(TelephonyManager::class.java)).eventFlags)
    }

    /** The device's call log: number, duration (s), type, date and last-modified (ms). */
    class PhoneCallLog : ContentProvider() {
        companion object {
            val rows = mutableListOf<Array<Any>>()
        }

        private val columns = listOf(CallLog.Calls.NUMBER, CallLog.Calls.DURATION, CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.LAST_MODIFIED)

        override fun onCreate() = true

        override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
            val names = projection ?: columns.toTypedArray()
            return MatrixCursor(names).apply {
                rows.filter { selectionArgs == null || it[0] == selectionArgs[0] }.sortedByDescending { it[3] as Long }
                    .forEach { row -> addRow(names.map { row[columns.indexOf(it)] }.toTypedArray()) }
            }
        }

        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
    }
}
