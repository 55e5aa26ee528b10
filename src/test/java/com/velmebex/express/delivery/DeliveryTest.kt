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
import com.velmebex.express.delivery.DeliverySupport.openDelivery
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
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NumericAddressShadow::class])
class DeliveryTest {
    private lateinit var server: CourierServer

    @Before
    fun setUp() {
        server = AppTestSupport.startServer()
        AppTestSupport.login(server)
    }

    @After
    fun stopServer() = server.stop()

    private fun endpoints(): DeliveryEndpoints = DeliverySupport.endpoints(server)

    @Test
    fun callButtonDialsTheCustomer() {
        val activity = openDelivery("TH0001A1")
        activity.findViewById<View>(R.id.ll_call).performClick()
        val dialog = ShadowDialog.getLatestDialog() as HintDialog
        dialog.hintView.findViewById<TextView>(R.id.btn_left).performClick()
        val dial = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:0812345678", dial.data.toString())
    }

    @Test
    fun transferWithoutColleagueChosenSendsNothing() {
        server.addStaff(CourierServer.Staff(10004, "Prasert Courier", "courier456", 1, "TH01010101"))
        val activity = openDelivery("TH0001A1")
        activity.findViewById<TextView>(R.id.tv_transfer).performClick()
        AppTestSupport.waitFor { activity.findViewById<TagFlowLayout?>(R.id.fl_colleague)?.childCount ?: 0 > 0 }
        activity.findViewById<TextView>(R.id.transfer_confrim).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(activity.getString(R.string.hint_choose_colleague), ShadowToast.getTextOfLatestToast())
        assertFalse(server.paths().any { it.endsWith("/transfer") })
        assertEquals(10001L, endpoints().parcels["TH0001A1"]!!.owner)
    }

    @Test
    fun deliverAndSignConfirmsTheParcel() {
        val activity = openDelivery("TH0001A1")
        activity.findViewById<TextView>(R.id.tv_delivery_confrim).performClick()
        AppTestSupport.waitFor { activity.supportFragmentManager.fragments.any { it is SignerFragment } }
        activity.findViewById<TextView>(R.id.to_sign).performClick()
        val write = shadowOf(activity).nextStartedActivityForResult
        assertEquals(WriteActivity::class.java.name, write.intent.component!!.className)
        // What WriteActivity hands back: the signature saved under the file name it was given.
        val file = File(write.intent.getStringExtra("fileName")!!)
        file.parentFile?.mkdirs()
        file.outputStream().use { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(activity).receiveResult(write.intent, 101, Intent().putExtra("fileName", file.path))
        activity.findViewById<TextView>(R.id.signConfirm).performClick()
        val parcel = endpoints().parcels["TH0001A1"]!!
        AppTestSupport.waitFor { parcel.state == 1 }
        assertEquals("server saw ${server.paths()}; toast ${ShadowToast.getTextOfLatestToast()}", 1, parcel.state)
        assertEquals("Malee Srisuk", parcel.signature!!.get("signer_content").asString)
        assertTrue(endpoints().uploads.containsKey(parcel.signature!!.get("sign_image_key").asString))
    }

    @Test
    fun signingWithoutSignatureOrPhotoSendsNothing() {
        val activity = openDelivery("TH0001A1")
        activity.findViewById<TextView>(R.id.tv_delivery_confrim).performClick()
        AppTestSupport.waitFor { activity.supportFragmentManager.fragments.any { it is SignerFragment } }
        activity.findViewById<TextView>(R.id.signConfirm).performClick()
        // A stray "Session expired" toast can come first (seen once): wait for this one by its text.
        AppTestSupport.waitFor { ShadowToast.showedToast(activity.getString(R.string.image_loading_fail)) }
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.image_loading_fail)))
        assertFalse(server.paths().any { it.endsWith("/delivery_confirm") })
        assertEquals(0, endpoints().parcels["TH0001A1"]!!.state)
    }

    @Test
    fun transferToColleagueMovesTheTask() {
        server.addStaff(CourierServer.Staff(10004, "Prasert Courier", "courier456", 1, "TH01010101"))
        // What the Task tab (TaskFragment, not in the build yet) keeps: today's tasks from ticket/simplified_list,
        // which the transfer takes the task off.
        val config = ExpressApplication.instance().mConfig as AppConfigImp
        config.mAppData = Retrofit.Builder().client(OKHttpWrapper.getClientInstance())
            .addConverterFactory(GsonConverterFactory.create()).baseUrl(fetchCallUrl()).build()
            .create(TaskService::class.java).getTaskList(2).execute().body()!!.data
        assertTrue(config.mAppData!!.delivery.any { it.pno == "TH0001A1" })
        val activity = openDelivery("TH0001A1")
        activity.findViewById<TextView>(R.id.tv_transfer).performClick()
        AppTestSupport.waitFor { activity.findViewById<TagFlowLayout?>(R.id.fl_colleague)?.childCount ?: 0 > 0 }
        val colleagues = activity.findViewById<TagFlowLayout>(R.id.fl_colleague)
        assertEquals("10004", colleagues.getChildAt(0).findViewById<TextView>(R.id.colleague_id).text.toString())
        colleagues.getChildAt(0).performClick()
        activity.findViewById<TextView>(R.id.transfer_confrim).performClick()
        AppTestSupport.waitFor { activity.isFinishing }
        assertTrue("server saw ${server.paths()}; toast ${ShadowToast.getTextOfLatestToast()}", activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(10004L, endpoints().parcels["TH0001A1"]!!.owner)
        assertTrue(config.mAppData!!.delivery.none { it.pno == "TH0001A1" })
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
