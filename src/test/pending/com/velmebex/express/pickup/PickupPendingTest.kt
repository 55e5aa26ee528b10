package com.velmebex.express.pickup

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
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
import com.velmebex.express.authentication.AuthenticationActivity
import com.velmebex.express.authentication.AuthenticationIdCardFragment
import com.velmebex.express.bigbar.courier.vip.VipPickupIndexFragment
import com.velmebex.express.main.ExpressActivity
import com.velmebex.express.main.ShadowWordUtil
import com.velmebex.express.pickup.fill.BaseFillFragment
import com.velmebex.express.pickup.fill.TaskNewFillFragment
import com.velmebex.express.pickup.type3.QuickPickDetailFragment
import com.velmebex.express.pickup.type4.ChooseStoreFragment
import com.velmebex.express.pickup.type4.PickupTaskDetailFragment
import com.velmebex.express.pickup.type5.JDChooseStoreFragment
import com.velmebex.express.pickup.type5.TypeFiveTaskDetailsFragment
import com.velmebex.express.static_resource_lib.StaticResourceProvider
import com.velmebex.express.task.data.AddressData
import com.velmebex.express.task.data.WeightData
import com.velmebex.express.upload.NumericAddressShadow
import com.velmebex.stub.ParcelToolEndpoints
import com.wildma.idcardcamera.camera.CameraActivity
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.time.Duration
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
/** Pending: PickupTest methods that failed at run time at the session's end (see the helper report). */
@RunWith(RobolectricTestRunner::class)
class PickupPendingTest {
    private lateinit var server: CourierServer
    private lateinit var mainScreen: Intent

    @Before
    fun logIn() {
        server = AppTestSupport.startServer()
        mainScreen = AppTestSupport.login(server)
    }

    @After
    fun stopServer() {
        server.stop()
    }

    /**
     * Job 9 beyond the detail: a walk-in standard pickup with nothing booked opens the parcel form; the sender is
     * the customer's address, the receiver, kind and weight are filled in; the price comes from the customer's own
     * rate rule (1 kg out of the province: 40 baht); confirming records the parcel at the server and the form turns
     * into its printed state. Submitting before the receiver is known is refused on the form.
     */
    @Test
    fun standardPickupFormIsPricedByTheRateRuleAndConfirmed() {
        val dao = StaticResourceProvider.getFlashStaticResourceDatabase().configItemDao()
        waitFor { onWorker { dao.queryByKey("article_category")?.size ?: 0 } == 3 }
        val endpoints = PickupEndpoints.of(server)
        endpoints.addWalkInPickup(507, 10001, "Somsak Tailor", "0811112222")
        val activity = openPickup(PickDetailFragment::class.java, 507)
        waitFor { activity.mPickupDetail != null }
        activity.findViewById<View>(R.id.tvPickup).performClick()
        waitFor { activity.topFragment is TaskNewFillFragment }
        val form = activity.topFragment as TaskNewFillFragment
        waitFor { form.articleCategoryList != null && form.requireView().findViewById<View>(R.id.submit).hasOnClickListeners() }
        assertEquals("Somsak Tailor", form.mDeliverAddressData!!.name)

        form.requireView().findViewById<View>(R.id.submit).performClick()
        assertEquals(form.getString(R.string.hintInputCollectAddress), ShadowToast.getTextOfLatestToast())

        form.onFragmentResult(BaseFillFragment.REQUEST_COLLECT_ADDRESS, Activity.RESULT_OK, Bundle().apply {
            putSerializable("addressData", AddressData("Niran", "0867890123", null, "TH", "TH05", "Chiang Mai", "TH0501",
                "Mueang", "TH050101", "Si Phum", "5 Moon Muang Road", "50200"))
        })
        form.requireView().findViewById<View>(R.id.tab_type).performClick()
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(0)
        form.onFragmentResult(BaseFillFragment.REQUEST_WEIGHT, Activity.RESULT_OK, Bundle().apply {
            putSerializable("weightData", WeightData(1000, 10, 10, 10))
        })
        waitFor { form.mDeliveryPrice > 0 }
        assertEquals(4000, form.mDeliveryPrice)
        assertTrue(form.requireView().findViewById<TextView>(R.id.tvDetailFee).text.toString().contains("40"))

        form.requireView().findViewById<View>(R.id.submit).performClick()
        val confirm = ShadowDialog.getLatestDialog() as com.velmebex.widget.dialog.ConfirmDialog
        confirm.hintView.findViewById<View>(com.velmebex.common.R.id.btn_left).performClick()
        val pickup = endpoints.pickups[507]!!
        waitFor { ShadowToast.getTextOfLatestToast() == form.getString(R.string.hint_success_pickup) }
        assertEquals(form.getString(R.string.hint_success_pickup), ShadowToast.getTextOfLatestToast())
        // the form is locked: printing and a new parcel are offered
        assertEquals(1, form.pageStatus)
        val parcel = pickup.collected.single()
        assertEquals("Niran", parcel["dst_name"])
        assertEquals(1000, parcel["weight"])
        assertEquals(4000, (parcel["total_amount"] as Number).toInt())
        assertEquals(1, activity.mPickupDetail!!.collected_parcel_number)
        assertTrue(form.requireView().findViewById<TextView>(R.id.tvDetailFee).text.toString().contains("40"))
    }
}
