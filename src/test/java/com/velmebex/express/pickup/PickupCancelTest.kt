package com.velmebex.express.pickup

import com.velmebex.express.main.ShadowWordUtil
import android.content.Intent
import android.provider.CallLog
import com.velmebex.express.delivery.CallLogTest
import org.robolectric.shadows.ShadowLooper
import android.widget.EditText
import android.app.Activity
import android.widget.ListView
import android.widget.TextView
import com.velmebex.express.delivery.DeliverySupport
import com.velmebex.express.pickup.type1.PickDetailFragment
import com.velmebex.widget.titlebar.TitleBar
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import android.os.Bundle
import android.view.View
import com.google.gson.Gson
import com.velmebex.core.activity.ShellActivity
import com.velmebex.express.AppTestSupport
import com.velmebex.express.AppTestSupport.waitFor
import com.velmebex.express.courier.R
import com.velmebex.express.upload.NumericAddressShadow
import com.velmebex.express.main.CourierShellActivity
import com.velmebex.express.task.data.PickupData
import com.velmebex.stub.CourierServer
import com.velmebex.stub.PickupEndpoints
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
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/**
 * Cancel a pickup. The cancel screen opens as the task detail's cancel button opens it
 * (BaseTaskDetailsFragment: CourierShellActivity with PickupCancelMarkFragment and the task); a
 * Lazada pickup takes its cancel reasons from the server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NumericAddressShadow::class, ShadowWordUtil::class], instrumentedPackages = ["com.velmebex.express.util.WordUtil"])
class PickupCancelTest {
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

    private fun openCancel(taskId: Int): CourierShellActivity {
        val fields = PickupEndpoints.of(server).pickups[taskId]!!.fields
        val task = Gson().fromJson(Gson().toJson(fields), PickupData::class.java)
        val intent = Intent(RuntimeEnvironment.getApplication(), CourierShellActivity::class.java)
            .putExtra(ShellActivity.FRAGMENT_KEY, PickupCancelMarkFragment::class.java.canonicalName)
            .putExtra(ShellActivity.PARAMS_KEY, Bundle().apply {
                putSerializable(BaseTaskDetailsFragment.KEY_PICK_TASK_DETAIL, task)
            })
        return Robolectric.buildActivity(CourierShellActivity::class.java, intent).setup().get()
    }

    /** The server refuses to cancel a pickup that is already finished; the screen shows its message and stays. */
    @Test
    fun aFinishedPickupCannotBeCancelled() {
        PickupEndpoints.of(server).pickups[502]!!.fields["state"] = PickupEndpoints.FINISHED
        val activity = openCancel(502)
        val reasons = activity.findViewById<TagFlowLayout>(R.id.flowMark)
        waitFor { reasons.childCount == 3 }
        reasons.getChildAt(0).performClick()
        activity.findViewById<View>(R.id.markConfirm).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "This pickup is already closed" }

        assertEquals("This pickup is already closed", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        assertEquals(PickupEndpoints.FINISHED, PickupEndpoints.of(server).pickups[502]!!.state())
    }

    @Test
    fun cancelALazadaPickupWithAReasonFromTheServer() {
        val activity = openCancel(502)
        val reasons = activity.findViewById<TagFlowLayout>(R.id.flowMark)
        waitFor { reasons.childCount == 3 }
        assertTrue(server.paths().contains("GET /api/courier/v1/lazada/cancel_pickup_reason"))
        val confirm = activity.findViewById<View>(R.id.markConfirm)
        assertEquals(View.GONE, confirm.visibility)

        reasons.getChildAt(1).performClick()
        assertEquals(View.VISIBLE, confirm.visibility)
        confirm.performClick()
        waitFor { activity.isFinishing }

        val pickup = PickupEndpoints.of(server).pickups[502]!!
        assertEquals(PickupEndpoints.CANCELLED, pickup.state())
        assertEquals(2, (pickup.fields["marker_category"] as Number).toInt())
    }

    /**
     * Cancel a collected parcel: the pickup's parcels, the parcel, the title's cancel action (DisplayParcelFragment asks
     * what the customer paid and opens CancelParcelFragment); it can't be sent before the customer signs (WriteActivity);
     * the signature goes to OSS; the server drops the parcel from the pickup and the detail counts one parcel less.
     */
    @Test
    fun cancelACollectedParcelOnceTheCustomerSigned() {
        PickupEndpoints.of(server).collect(501, "TH0000CP0001", 1000)
        val activity = PickupScreens.open(server, PickDetailFragment::class.java, 501)
        waitFor { activity.mPickupDetail != null }
        activity.findViewById<View>(R.id.parcelNumber).performClick()
        waitFor { activity.topFragment is PickupListFragment }
        activity.topFragment.requireView().findViewById<ListView>(R.id.list_pickup).performItemClick(null, 0, 0)
        waitFor { activity.topFragment is DisplayParcelFragment }
        // The parcel has no freight insurance: its unticked box says what it is.
        assertEquals("Freight insurance", activity.topFragment.requireView().findViewById<TextView>(R.id.freightInsureCheck).text.toString())
        activity.topFragment.requireView().findViewById<TitleBar>(R.id.fill_title).tvRight.performClick()
        var started: ShadowActivity.IntentForResult? = null
        waitFor {
            started = started ?: generateSequence { shadowOf(activity).nextStartedActivityForResult }
                .firstOrNull { it.intent.getStringExtra(ShellActivity.FRAGMENT_KEY) == CancelParcelFragment::class.java.canonicalName }
            started != null
        }
        val cancel = Robolectric.buildActivity(ShellActivity::class.java, started!!.intent).setup().get()
        val submit = cancel.findViewById<TextView>(R.id.cancelSubmit)
        assertFalse(submit.isEnabled)

        DeliverySupport.sign(cancel, R.id.toSign, CancelParcelFragment.RESULT_SIGNED)
        waitFor { submit.isEnabled }
        assertTrue("server saw ${server.paths()}; toast ${ShadowToast.getTextOfLatestToast()}", submit.isEnabled)
        submit.performClick()
        waitFor { cancel.isFinishing }

        val pickups = PickupEndpoints.of(server)
        assertEquals("server saw ${server.paths()}", 50, pickups.pickups[501]!!.cancelledPnos["TH0000CP0001"])
        assertTrue(pickups.uploads.containsKey(pickups.parcelCancels["TH0000CP0001"]!!.get("image_key").asString))
        assertTrue(pickups.pickups[501]!!.collected.isEmpty())
        shadowOf(activity).receiveResult(started!!.intent, Activity.RESULT_OK, shadowOf(cancel).resultIntent)
        waitFor { activity.mPickupDetail!!.collected_parcel_number == 0 }
        assertEquals(0, activity.mPickupDetail!!.collected_parcel_number)
    }

    /**
     * Mark a problem: a prohibited parcel (a mark the config lists for pickups) opens ParcelIsIllegalFragment, which
     * can't be sent without a photo; with a photo taken (the camera hands over a picture) and a remark, the server
     * closes the pickup with that mark.
     */
    @Test
    fun markAProhibitedParcelWithAPhoto() {
        PickupScreens.waitForConfig("pickup_transfer_reason_category", 2)
        val activity = openCancel(501)
        val reasons = activity.findViewById<TagFlowLayout>(R.id.flowMark)
        waitFor { reasons.childCount == 3 }
        (0 until reasons.childCount).map { reasons.getChildAt(it) }
            .first { (it as TextView).text.toString() == "Parcel is prohibited" }.performClick()
        waitFor { activity.topFragment is ParcelIsIllegalFragment }
        val screen = activity.topFragment as ParcelIsIllegalFragment
        val submit = activity.findViewById<TextView>(R.id.submitConfirm)
        activity.findViewById<EditText>(R.id.inputRemark).setText("Fireworks in the box")
        assertFalse(submit.isEnabled)

        // The add tile opens the picker's camera, which takes the picture.
        PickupScreens.clickRow(screen.requireView().findViewById(R.id.photoRecyclerView), 0)
        AppTestSupport.takePhoto(activity)
        waitFor { submit.isEnabled }
        assertTrue("server saw ${server.paths()}; toast ${ShadowToast.getTextOfLatestToast()}", submit.isEnabled)
        submit.performClick()
        waitFor { activity.isFinishing }
        assertTrue("server saw ${server.paths()}; toast ${ShadowToast.getTextOfLatestToast()}", activity.isFinishing)

        val pickup = PickupEndpoints.of(server).pickups[501]!!
        assertEquals(PickupEndpoints.CANCELLED, pickup.state())
        assertEquals(84, (pickup.fields["marker_category"] as Number).toInt())
    }

    /**
     * The empty-number mark is checked against the calls to the customer. With none the app asks for one and
     * dials it; after a call not answered it warns in red that a false mark is punished, a cancel drops the mark and
     * "confirm" keeps it, and the pickup is cancelled with that mark.
     */
    @Test
    fun emptyNumberMarkIsCheckedAgainstTheCalls() {
        Robolectric.setupContentProvider(CallLogTest.PhoneCallLog::class.java, CallLog.AUTHORITY)
        CallLogTest.PhoneCallLog.rows.clear()
        val activity = openCancel(501)
        val wanted = "Customer's number is empty"
        val reasons = activity.findViewById<TagFlowLayout>(R.id.flowMark)
        fun chosen() = (0 until reasons.childCount).any { reasons.getChildAt(it).isSelected }
        DeliverySupport.markAfterUnansweredCall(activity, R.id.flowMark, wanted).run {
            assertTrue(chosen())
            onBackPressed()
        }
        ShadowLooper.idleMainLooper()
        assertFalse(chosen())
        DeliverySupport.markCheck(activity, R.id.flowMark, wanted).findViewById<View>(R.id.dialPhone).performClick()
        activity.findViewById<View>(R.id.markConfirm).performClick()
        waitFor { activity.isFinishing }

        assertEquals(85, (PickupEndpoints.of(server).pickups[501]!!.fields["marker_category"] as Number).toInt())
    }
}
