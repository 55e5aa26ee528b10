package com.velmebex.express.pickup

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.google.gson.Gson
import com.velmebex.core.activity.ShellActivity
import com.velmebex.core.app.ExpressApplication
import com.velmebex.express.core.BaseURL
import com.velmebex.express.courier.R
import com.velmebex.express.login.LoginActivity
import com.velmebex.express.task.data.PickupData
import com.velmebex.stub.CourierServer
import com.velmebex.stub.PickupEndpoints
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assume.assumeTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * Pickup jobs from the app's start: log in, then open the pickup screen the way a Task-tab pickup
 * row opens it (TaskFragment: PickupActivity with the screen's class name and the task), against the
 * courier server stand-in. The screens are named by class name: a test is skipped while its screen
 * is not in the build yet.
 */
@RunWith(RobolectricTestRunner::class)
class StandardPickupTest {
    private lateinit var server: CourierServer

    @Before
    fun startAndLogIn() {
        // the app's start needs the delivery service of the manifest (DeliveryImp), in the build with the main screen
        assumeTrue("the app's start is not in the build yet", inBuild("com.velmebex.express.msg.DeliveryImp"))
        server = com.velmebex.express.AppTestSupport.startServer()
        ExpressApplication.serverMode = "1"
        BaseURL.debugApiHost = server.host()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.edt_user).setText("10001")
        login.findViewById<EditText>(R.id.edt_password).setText("courier123")
        login.findViewById<Button>(R.id.confirmInput).performClick()
        waitFor { shadowOf(login).peekNextStartedActivity() != null }
    }

    @After
    fun stopServer() {
        if (::server.isInitialized) server.stop()
    }

    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        ShadowLooper.idleMainLooper()
    }

    private fun inBuild(className: String) = runCatching { Class.forName(className) }.isSuccess

    private fun pickups(): PickupEndpoints = PickupEndpoints.of(server)

    /** PickupActivity opened as TaskFragment opens a pickup row of category 1 that can start. */
    private fun openPickup(screen: String, taskId: Int): PickupActivity {
        val task = Gson().fromJson(Gson().toJson(pickups().pickups[taskId]!!.fields), PickupData::class.java)
        val intent = Intent(RuntimeEnvironment.getApplication(), PickupActivity::class.java)
            .putExtra(ShellActivity.FRAGMENT_KEY, screen)
            .putExtra(ShellActivity.PARAMS_KEY, Bundle().apply {
                putString("task_id", taskId.toString())
                putSerializable("pickTaskDetail", task)
            })
        return Robolectric.buildActivity(PickupActivity::class.java, intent).setup().get()
    }

    /** The middle text of a TabView row (widget.tabview.TabView.tvMiddle). */
    private fun tabText(activity: PickupActivity, id: Int): String {
        val row = activity.findViewById<View>(id)
        return (row.javaClass.getMethod("getTvMiddle").invoke(row) as TextView).text.toString()
    }

    @Test
    fun standardPickupDetailShowsTheServersCounts() {
        val screen = "com.velmebex.express.pickup.type1.PickDetailFragment"
        assumeTrue("$screen is not in the build yet", inBuild(screen))
        val activity = openPickup(screen, 501)
        waitFor { activity.mPickupDetail != null }
        assertTrue(server.paths().contains("GET /api/courier/v1/ticket/pickups/501"))
        assertEquals(2, activity.mPickupDetail!!.not_collected_parcel_number)
        waitFor { tabText(activity, R.id.unPickupNumber) == "2" }
        assertEquals("2", tabText(activity, R.id.unPickupNumber))
        assertEquals("0", tabText(activity, R.id.parcelNumber))
    }
}
