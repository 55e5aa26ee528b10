package com.velmebex.express.weight

import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.velmebex.express.StandInRule
import com.velmebex.express.AppTestSupport.waitFor
import com.velmebex.express.courier.R
import com.velmebex.express.pickup.PickupActivity
import com.velmebex.express.pickup.PickupListFragment
import com.velmebex.express.pickup.PickupScreens
import com.velmebex.express.pickup.adapter.PickupListAdapter
import com.velmebex.express.pickup.type1.PickDetailFragment
import com.velmebex.express.task.data.WeightData
import com.velmebex.stub.PickupEndpoints
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Job 20: the courier corrects the weight of a parcel collected on a pickup: the pickup's detail, its collected
 * parcels, the parcel's weight (PickupListAdapter opens CourierChangeWeightFragment), a typed weight.
 */
@RunWith(RobolectricTestRunner::class)
class CourierChangeWeightTest {
    @get:Rule val standIn = StandInRule()
    private val server get() = standIn.server

    @Before
    fun collectAParcel() {
        // a cash parcel of 1 kg the courier has collected on pickup 501
        PickupEndpoints.of(server).collect(501, "TH0000WG0001", 1000)["courier_weight"] = 1000
    }

    /** The weighing screen of the first collected parcel, with what the weight and size dialogs hand over typed in. */
    private fun weigh(typed: WeightData): PickupActivity {
        val activity = PickupScreens.open(server, PickDetailFragment::class.java, 501)
        waitFor { activity.mPickupDetail != null }
        activity.findViewById<View>(R.id.parcelNumber).performClick()
        waitFor { activity.topFragment is PickupListFragment }
        val list = activity.topFragment.requireView().findViewById<ListView>(R.id.list_pickup)
        val adapter = list.adapter as PickupListAdapter
        adapter.mWeightListener!!.onWeightChange(0, activity.mPickupDetail!!.collected_parcels[0])
        waitFor { activity.topFragment is CourierChangeWeightFragment }
        val weighing = activity.topFragment as CourierChangeWeightFragment
        weighing.mWeightDatas = typed
        weighing.toJudgeWeightAndSize(typed)
        return activity
    }

    @Test
    fun aHeavierWeightIsStoredAndShownInThePickupList() {
        val activity = weigh(WeightData(2500, 10, 20, 30))
        waitFor { activity.topFragment is PickupListFragment && activity.mPickupDetail!!.total_weight == 2500 }

        val parcel = PickupEndpoints.of(server).parcels["TH0000WG0001"]!!
        assertEquals(2500, (parcel["weight"] as Number).toInt())
        assertEquals(2500, activity.mPickupDetail!!.total_weight)
        assertEquals(2500, activity.mPickupDetail!!.collected_parcels[0].exhibition_weight)
        // the freight the server charges for the new weight
        assertEquals((parcel["total_amount"] as Number).toInt(), activity.mPickupDetail!!.collected_parcels[0].store_total_amount)
        // the stand-in's rule: 30 for the first kilogram, 10 for each kilogram begun after it
        assertEquals(5000, activity.mPickupDetail!!.collected_parcels[0].store_total_amount)
    }

    /** A cash parcel's weight may not be lowered by the courier: the app says so and leaves the server's weight. */
    @Test
    fun aCashParcelCannotBeMadeLighter() {
        val activity = weigh(WeightData(500, 10, 20, 30))
        val hint = activity.getString(R.string.self_limit_change_weight_to_small)
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.findViewById<TextView>(R.id.operateHint)?.text?.toString() == hint }

        assertEquals(hint, ShadowAlertDialog.getLatestAlertDialog().findViewById<TextView>(R.id.operateHint).text.toString())
        assertEquals(1000, (PickupEndpoints.of(server).parcels["TH0000WG0001"]!!["weight"] as Number).toInt())
        assertFalse(server.paths().any { it.contains("courier_update_weight") })
    }
}
