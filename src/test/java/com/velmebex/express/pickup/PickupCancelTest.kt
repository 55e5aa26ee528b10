package com.velmebex.express.pickup

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.google.gson.Gson
import com.velmebex.core.activity.ShellActivity
import com.velmebex.express.AppTestSupport
import com.velmebex.express.AppTestSupport.waitFor
import com.velmebex.express.courier.R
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/**
 * Job 18: cancel a pickup. The cancel screen opens as the task detail's cancel button opens it
 * (BaseTaskDetailsFragment: CourierShellActivity with PickupCancelMarkFragment and the task); a
 * Lazada pickup takes its cancel reasons from the server.
 */
@RunWith(RobolectricTestRunner::class)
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
}
