package com.velmebex.express.delivery

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.google.gson.Gson
import com.velmebex.core.app.ExpressApplication
import com.velmebex.express.AppTestSupport
import com.velmebex.express.core.AppConfigImp
import com.velmebex.express.courier.R
import com.velmebex.express.task.TaskService
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import com.velmebex.express.task.data.DeliveryData
import com.velmebex.stub.CourierServer
import com.velmebex.stub.DeliveryEndpoints
import com.velmebex.widget.dialog.HintDialog
import com.velmebex.widget.flowlayout.TagFlowLayout
import com.velmebex.express.upload.NumericAddressShadow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * Delivery tasks opened the way the Task tab's row opens them (DeliveryActivity with the task's
 * fragment and the task under "deliveryData"), after logging in against the courier server stand-in.
 */
/*
 * Pending (session 4): the exchange pickup form (BackPickupFragment on the pickup part's coutier_fill_form layout)
 * still misses views the code binds; fixed so far: SpeedLayout's strings, ContactsView's layout, groupBack /
 * customerNo / olderPno, freightInsureView as a LinearLayout. The other delivery tests are in DeliveryTest.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NumericAddressShadow::class])
class DeliveryPendingTest {
    private lateinit var server: CourierServer

    @Before
    fun setUp() {
        server = AppTestSupport.startServer()
        AppTestSupport.login(server)
    }

    @After
    fun stopServer() = server.stop()

    private fun endpoints(): DeliveryEndpoints = server.javaClass.getDeclaredField("parts").let { f ->
        f.isAccessible = true
        (f.get(server) as List<*>).filterIsInstance<DeliveryEndpoints>().first()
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
    fun exchangeDeliveryOpensTheExchangePickup() {
        val activity = openDelivery("TH0001B1", 2, BackDeliveryFragment::class.java)
        val back = activity.findViewById<TextView>(R.id.tvBack)
        assertEquals(View.VISIBLE, back.visibility)
        back.performClick()
        AppTestSupport.waitFor { activity.supportFragmentManager.fragments.any { it is BackPickupFragment } }
        assertTrue(server.paths().contains("GET /api/courier/v1/ticket/get_exchange_info/TH0001B1"))
        assertNotNull(activity.supportFragmentManager.fragments.firstOrNull { it is BackPickupFragment })
    }
}
