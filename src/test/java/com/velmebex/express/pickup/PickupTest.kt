package com.velmebex.express.pickup

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.google.gson.Gson
import com.velmebex.core.activity.ShellActivity
import com.velmebex.express.AppTestSupport
import com.velmebex.express.AppTestSupport.waitFor
import com.velmebex.express.courier.R
import com.velmebex.express.pickup.type4.TypeFourPickDetailFragment
import com.velmebex.express.pickup.type5.TypeFivePickupDetailFragment
import com.velmebex.express.task.data.PickupData
import com.velmebex.stub.CourierServer
import com.velmebex.stub.PickupEndpoints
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
    private fun openPickup(screen: Class<*>, taskId: Int): PickupActivity {
        val fields = PickupEndpoints.of(server).pickups[taskId]!!.fields
        val task = Gson().fromJson(Gson().toJson(fields), PickupData::class.java)
        val intent = Intent(RuntimeEnvironment.getApplication(), PickupActivity::class.java)
            .putExtra(ShellActivity.FRAGMENT_KEY, screen.canonicalName)
            .putExtra(ShellActivity.PARAMS_KEY, Bundle().apply {
                putString("task_id", taskId.toString())
                putSerializable("pickTaskDetail", task)
            })
        return Robolectric.buildActivity(PickupActivity::class.java, intent).setup().get()
    }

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
}
