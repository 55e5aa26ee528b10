package com.velmebex.express.weight

import org.robolectric.annotation.Config
import com.velmebex.express.main.ShadowWordUtil
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.velmebex.express.StandInRule
import com.velmebex.express.AppTestSupport.waitFor
import com.velmebex.express.courier.R
import com.velmebex.express.pickup.PickupActivity
import com.velmebex.express.pickup.PickupListFragment
import com.velmebex.express.pickup.PickupScreens
import com.velmebex.express.pickup.type1.PickDetailFragment
import com.velmebex.stub.PickupEndpoints
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.util.Locale

/**
 * The courier corrects the weight of a parcel collected on a pickup: the pickup's detail, its collected
 * parcels, the parcel's weight (PickupListAdapter opens CourierChangeWeightFragment), the weight and size typed on the
 * weighing dialogs' keypads.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWordUtil::class], instrumentedPackages = ["com.velmebex.express.util.WordUtil"])
class CourierChangeWeightTest {
    @get:Rule val standIn = StandInRule()
    private val server get() = standIn.server

    @Before
    fun collectAParcel() {
        // a cash parcel of 1 kg the courier has collected on pickup 501
        PickupEndpoints.of(server).collect(501, "TH0000WG0001", 1000)["courier_weight"] = 1000
    }

    /** The first collected parcel's weight tapped in the pickup's list, then [kg] and 30 x 20 x 10 cm typed on the weighing dialogs. */
    private fun weigh(kg: String): PickupActivity {
        val activity = openWeighing()
        PickupScreens.weigh(kg, 30, 20, 10)
        return activity
    }

    /** The first collected parcel's weight tapped in the pickup's list: the weighing screen opens. */
    private fun openWeighing(): PickupActivity {
        val activity = PickupScreens.open(server, PickDetailFragment::class.java, 501)
        waitFor { activity.mPickupDetail != null }
        activity.findViewById<View>(R.id.parcelNumber).performClick()
        waitFor { activity.topFragment is PickupListFragment }
        val list = activity.topFragment.requireView().findViewById<ListView>(R.id.list_pickup)
        waitFor { list.adapter?.count == 1 }
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, list.measuredHeight)
        list.getChildAt(0).findViewById<View>(R.id.weight).performClick()
        waitFor { activity.topFragment is CourierChangeWeightFragment }
        return activity
    }

    @Test
    fun aHeavierWeightIsStoredAndShownInThePickupList() {
        val activity = weigh("2.5")
        waitFor { activity.topFragment is PickupListFragment && activity.mPickupDetail!!.total_weight == 2500 }

        val parcel = PickupEndpoints.of(server).parcels["TH0000WG0001"]!!
        assertEquals(2500, (parcel["weight"] as Number).toInt())
        assertEquals(2500, activity.mPickupDetail!!.total_weight)
        assertEquals(2500, activity.mPickupDetail!!.collected_parcels[0].exhibition_weight)
        // the freight the server charges for the new weight
        assertEquals((parcel["total_amount"] as Number).toInt(), activity.mPickupDetail!!.collected_parcels[0].store_total_amount)
        // the login's store rule it was collected with (45.00 for 1 kg): 2.5 kg and 60 cm out of the province, 75.00
        assertEquals(7500, activity.mPickupDetail!!.collected_parcels[0].store_total_amount)
    }

    /** A cash parcel's weight may not be lowered by the courier: the app says so and leaves the server's weight. */
    @Test
    fun aCashParcelCannotBeMadeLighter() {
        val activity = weigh("0.5")
        val hint = activity.getString(R.string.self_limit_change_weight_to_small)
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.findViewById<TextView>(R.id.operateHint)?.text?.toString() == hint }

        assertEquals(hint, ShadowAlertDialog.getLatestAlertDialog().findViewById<TextView>(R.id.operateHint).text.toString())
        assertEquals(1000, (PickupEndpoints.of(server).parcels["TH0000WG0001"]!!["weight"] as Number).toInt())
        assertFalse(server.paths().any { it.contains("courier_update_weight") })
    }

    /** On a phone set to a comma-decimal language, the 1.25 kg the weight dialog shows is taken as it is: the size step follows. */
    @Test
    fun theShownWeightIsTakenOnACommaDecimalPhone() {
        PickupEndpoints.of(server).parcels["TH0000WG0001"]!!["courier_weight"] = 1250
        val locale = Locale.getDefault()
        Locale.setDefault(Locale.GERMANY)
        try {
            openWeighing()
            waitFor { ShadowDialog.getLatestDialog() is WeightInputDialog }
            val weight = ShadowDialog.getLatestDialog()
            assertEquals("1.25", weight.findViewById<TextView>(R.id.weightView).text.toString())
            weight.findViewById<View>(R.id.inputView).findViewById<View>(R.id.inputOk).performClick()
            waitFor { ShadowDialog.getLatestDialog() is SizeDialog }
            assertTrue(ShadowDialog.getLatestDialog() is SizeDialog)
        } finally {
            Locale.setDefault(locale)
        }
    }
}
