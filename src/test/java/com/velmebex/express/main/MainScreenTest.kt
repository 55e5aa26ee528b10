/*
 * Drives the main screen that login opens, against the rule's server. Each test builds
 * ExpressActivity from the intent AppTestSupport.login returns. Because the tabs load
 * asynchronously, the test then waits until the task list request was sent and the unfinished
 * count no longer ends in (0). The tests cover the pickup rows against PickupEndpoints, the time
 * shown for a delivery finished at 12:40, a big-bar tile opening CourierShellActivity, and
 * recreation without duplicate tabs. ShadowWordUtil replaces WordUtil, whose class is instrumented
 * so the shadow applies.
 */
package com.velmebex.express.main

import com.velmebex.express.StandInRule
import android.view.View
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.TextView
import com.velmebex.core.net.OKHttpWrapper
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.express.AppTestSupport
import com.velmebex.express.AppTestSupport.waitFor
import com.velmebex.express.bigbar.courier.SearchParcelFragment
import com.velmebex.express.courier.R
import com.velmebex.express.main.adapter.TaskListAdapter
import com.velmebex.express.main.me.MeFragment
import com.velmebex.express.main.task.TaskFragment
import com.velmebex.stub.PickupEndpoints
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.LocalDate
import java.time.ZoneId

/**
 * Today's tasks on the Task tab and the big-bar menu, from the main screen that login
 * opens (ExpressActivity with MainFragment as its root).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWordUtil::class], instrumentedPackages = ["com.velmebex.express.util.WordUtil"])
class MainScreenTest {
    @get:Rule val standIn = StandInRule {}
    private val server get() = standIn.server

    private fun openMainScreen(): ExpressActivity =
        Robolectric.buildActivity(ExpressActivity::class.java, AppTestSupport.login(server)).setup().get()

    @Test
    fun taskTabListsTheServersPickupTasks() {
        val main = openMainScreen()
        // A courier starts on the Task tab.
        assertTrue(main.findViewById<View>(R.id.btnTask).isSelected)
        val unfinished = main.findViewById<CheckBox>(R.id.unCompleteIndex)
        // Both conditions must hold: the list request was sent and its result has reached the
        // count label.
        waitFor { server.paths().any { it.contains("ticket/simplified_list") } && !unfinished.text.endsWith("(0)") }
        // Courier 10001: one open delivery and the pickup stand-in's open pickups.
        val pickups = PickupEndpoints.of(server).pickupTasksOf(10001).map { it["client_name"] }
        // The unfinished count is one delivery plus every pickup; for example, 3 pickups give
        // "(4)".
        assertTrue(unfinished.text.toString(), unfinished.text.endsWith("(${1 + pickups.size})"))
        main.findViewById<RadioButton>(R.id.pickupView).performClick()
        val list = main.findViewById<RecyclerView>(R.id.taskListView)
        val rows = (list.adapter as TaskListAdapter).mTaskDataList
        waitFor { rows.size == pickups.size }
        // Order matters: the rows must list the names in the server's order.
        assertEquals(pickups, rows.map { it.userName })
        // Another tab opens when its button is pressed.
        main.findViewById<View>(R.id.btnMe).performClick()
        assertTrue(main.findViewById<View>(R.id.btnMe).isSelected)
        assertTrue(!main.findViewById<View>(R.id.btnTask).isSelected)
    }

    @Test
    fun deliveryFinishedAtNoonShowsTwelveOClock() {
        // A delivery finished today at 12:40; its row under "completed" shows the time by the half hour.
        val finished = LocalDate.now().atTime(12, 40).atZone(ZoneId.systemDefault()).toEpochSecond()
        // Adds a finished delivery for courier 10001, then sets its finish time as a Double and
        // turns the countdown on.
        MainPartSupport.endpoints(server).addDelivery(10001, 3, "TH0001A3", "Pranee Dee", "0834567890", 1).apply {
            put("finished_at", finished.toDouble())
            put("countdown_enabled", true)
        }
        val main = openMainScreen()
        val unfinished = main.findViewById<CheckBox>(R.id.unCompleteIndex)
        waitFor { server.paths().any { it.contains("ticket/simplified_list") } && !unfinished.text.endsWith("(0)") }
        main.findViewById<RadioButton>(R.id.deliveryView).performClick()
        main.findViewById<CheckBox>(R.id.completedIndex).performClick()
        val list = main.findViewById<RecyclerView>(R.id.taskListView)
        // Lays the list out at a fixed 1080x1700 on every call so its child views exist, then
        // finds the row by its customer text. This runs on each poll because the rows appear
        // later.
        val row = {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1700, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 1700)
            (0 until list.childCount).map { list.getChildAt(it) }
                .firstOrNull { it.findViewById<TextView>(R.id.customer).text.toString() == "Cust:Pranee Dee" }
        }
        waitFor { row() != null }
        // 12:40 is shown as 12:30 PM: the minutes drop to the half hour.
        assertEquals("Today 12:30 PM", row()?.findViewById<TextView>(R.id.deliverDeadline)?.text?.toString())
        // The main screen's other requests end before the stand-in stops, so none toasts a failure into the next test.
        waitFor { OKHttpWrapper.getClientInstance().dispatcher().runningCallsCount() == 0 }
    }

    @Test
    fun bigBarTileOpensItsScreen() {
        val main = openMainScreen()
        main.findViewById<View>(R.id.iv_bigbar).performClick()
        // The grid's items load asynchronously, so the test waits until it has any.
        waitFor { main.findViewById<RecyclerView>(R.id.v_fragment_courier_rv)?.adapter?.itemCount ?: 0 > 0 }
        val grid = main.findViewById<RecyclerView>(R.id.v_fragment_courier_rv)
        // measure(0, 0) leaves both sizes unspecified, and layout then gives the grid a 1080x1920
        // area so the tile's view holder exists.
        grid.measure(0, 0); grid.layout(0, 0, 1080, 1920)
        // The "search parcel" group holds one tile, which opens its screen at once.
        grid.findViewHolderForAdapterPosition(4)!!.itemView.performClick()
        // The tile starts the shell activity at once, so its intent is read right away, without
        // waiting.
        val next = shadowOf(main).nextStartedActivity
        assertEquals(CourierShellActivity::class.java.name, next.component!!.className)
        // The shell is told which screen to show by the canonical class name in
        // fragment_class_name.
        assertEquals(SearchParcelFragment::class.java.canonicalName, next.getStringExtra("fragment_class_name"))
    }

    @Test
    fun recreatedMainScreenKeepsOneSetOfTabs() {
        // The controller is kept so that this same activity can be recreated.
        val screen = Robolectric.buildActivity(ExpressActivity::class.java, AppTestSupport.login(server)).setup()
        val unfinished = screen.get().findViewById<CheckBox>(R.id.unCompleteIndex)
        waitFor { server.paths().any { it.contains("ticket/simplified_list") } && !unfinished.text.endsWith("(0)") }
        // Rotated: the tabs come back once, and the Me button still shows the Me tab.
        val main = screen.recreate().get()
        main.findViewById<View>(R.id.btnMe).performClick()
        // Lets the Me tab's requests finish before the fragments are inspected.
        waitFor { OKHttpWrapper.getClientInstance().dispatcher().runningCallsCount() == 0 }
        // The tabs are child fragments of the activity's top fragments, so a duplicated set would
        // show a second TaskFragment here.
        val tabs = main.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
        assertEquals(1, tabs.count { it is TaskFragment })
        // single also fails if there are two MeFragments.
        assertTrue(!tabs.single { it is MeFragment }.isHidden)
    }
}
