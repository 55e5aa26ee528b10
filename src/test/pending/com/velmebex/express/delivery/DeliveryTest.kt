package com.velmebex.express.delivery

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.gson.Gson
import com.velmebex.core.app.ExpressApplication
import com.velmebex.express.core.BaseURL
import com.velmebex.express.courier.R
import com.velmebex.express.login.LoginActivity
import com.velmebex.express.task.data.DeliveryData
import com.velmebex.stub.CourierServer
import com.velmebex.widget.flowlayout.TagFlowLayout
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
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * A delivery task opened the way the task list opens it (DeliveryActivity + DeliveryFragment with the
 * task under "deliveryData"), after logging in against the courier server stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class DeliveryTest {
    private lateinit var server: CourierServer

    @Before
    fun pointAppAtStandIn() {
        server = CourierServer().start()
        ExpressApplication.serverMode = "1"
        BaseURL.debugApiHost = server.host()
    }

    @After
    fun stopServer() = server.stop()

    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        ShadowLooper.idleMainLooper()
    }

    private fun loginAsCourier() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.edt_user).setText("10001")
        login.findViewById<EditText>(R.id.edt_password).setText("courier123")
        login.findViewById<Button>(R.id.confirmInput).performClick()
        waitFor { shadowOf(login).peekNextStartedActivity() != null }
    }

    /** The task row's data as ticket/simplified_list carries it. */
    private fun task(pno: String, category: Int): DeliveryData = Gson().fromJson(
        """{"id":1,"pno":"$pno","pno_display":"$pno","recent_pno":"$pno","dst_name":"Malee Srisuk",
           "dst_phone":"0812345678","dst_province_name":"Bangkok","dst_city_name":"Bang Rak",
           "dst_district_name":"Silom","dst_detail_address":"1 Silom Road","state":0,
           "delivery_category":$category,"exchange_enabled":false,"receipt_pickup_enabled":false,
           "created_at":0,"finished_at":0,"cod_enabled":false,"cod_amount":0}""",
        DeliveryData::class.java
    )

    private fun openDelivery(pno: String, category: Int = 1, fragment: Class<*> = DeliveryFragment::class.java): DeliveryActivity {
        val intent = Intent(ExpressApplication.instance(), DeliveryActivity::class.java)
            .putExtra("fragment_class_name", fragment.canonicalName)
            .putExtra("params", Bundle().apply { putSerializable("deliveryData", task(pno, category)) })
        return Robolectric.buildActivity(DeliveryActivity::class.java, intent).setup().get()
    }

    @Test
    fun transferToColleagueMovesTheTask() {
        server.addStaff(CourierServer.Staff(10004, "Prasert Courier", "courier456", 1, "TH01010101"))
        loginAsCourier()
        val activity = openDelivery("TH0001A1")
        activity.findViewById<TextView>(R.id.tv_transfer).performClick()
        waitFor { activity.findViewById<TagFlowLayout?>(R.id.fl_colleague)?.childCount ?: 0 > 0 }
        val colleagues = activity.findViewById<TagFlowLayout>(R.id.fl_colleague)
        assertEquals("10004", colleagues.getChildAt(0).findViewById<TextView>(R.id.colleague_id).text.toString())
        colleagues.getChildAt(0).performClick()
        activity.findViewById<TextView>(R.id.transfer_confrim).performClick()
        waitFor { activity.isFinishing }
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(server.paths().contains("POST /api/courier/v1/ticket/parcels/TH0001A1/transfer"))
        assertTrue(server.calls.last { it.path.endsWith("/transfer") }.body.contains("\"dst_staff_id\":10004"))
    }

    @Test
    fun transferWithoutColleagueChosenSendsNothing() {
        server.addStaff(CourierServer.Staff(10004, "Prasert Courier", "courier456", 1, "TH01010101"))
        loginAsCourier()
        val activity = openDelivery("TH0001A1")
        activity.findViewById<TextView>(R.id.tv_transfer).performClick()
        waitFor { activity.findViewById<TagFlowLayout?>(R.id.fl_colleague)?.childCount ?: 0 > 0 }
        activity.findViewById<TextView>(R.id.transfer_confrim).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(activity.getString(R.string.hint_choose_colleague), ShadowToast.getTextOfLatestToast())
        assertFalse(server.paths().any { it.endsWith("/transfer") })
    }

    @Test
    fun exchangeDeliveryOpensTheExchangePickup() {
        loginAsCourier()
        val activity = openDelivery("TH0001B1", 2, BackDeliveryFragment::class.java)
        val back = activity.findViewById<TextView>(R.id.tvBack)
        assertEquals(View.VISIBLE, back.visibility)
        back.performClick()
        waitFor { server.paths().contains("GET /api/courier/v1/ticket/get_exchange_info/TH0001B1") && activity.supportFragmentManager.fragments.any { it is BackPickupFragment } }
        assertTrue(activity.supportFragmentManager.fragments.any { it is BackPickupFragment })
    }
}
