/*
 * Runs the delivery-reorder flow end to end under Robolectric. The main activity logs in against
 * the rule's server, and its title-bar button starts the reorder shell for a result. That result
 * is handed back by hand with receiveResult so the Task tab rebuilds its list. Every click that
 * shows or closes a dialog is followed by idling the main looper, so dialogs and fragment
 * transactions settle before the next lookup or assertion. Lists are measured and laid out at a
 * fixed 1080x1700 size before views are read, because a RecyclerView binds no holders until it has
 * been laid out.
 */
package com.velmebex.express.main.task

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.express.AppTestSupport
import com.velmebex.express.AppTestSupport.waitFor
import com.velmebex.express.StandInRule
import com.velmebex.express.courier.R
import com.velmebex.express.main.CourierShellActivity
import com.velmebex.express.main.ExpressActivity
import com.velmebex.express.main.MainPartSupport
import com.velmebex.express.main.ShadowWordUtil
import com.velmebex.express.main.adapter.TaskListAdapter
import com.velmebex.express.main.task.reorder.ReorderGuideDialog
import com.velmebex.express.main.task.reorder.ReorderItemDetailDialog
import com.velmebex.express.main.task.reorder.ReorderMenuGuideDialog
import com.velmebex.widget.titlebar.TitleBarHomepage
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * The Task tab's title-bar button opens the delivery order screen; after its first-time guide, a long
 * press drags a delivery to a new place, a tap shows its details, and going back keeps the order for the Task tab.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWordUtil::class], instrumentedPackages = ["com.velmebex.express.util.WordUtil"])
class TaskReorderTest {
    /**
     * server is a getter, so it is read from the rule on every use rather than stored once when
     * the class is built.
     */
    @get:Rule val standIn = StandInRule {}
    private val server get() = standIn.server

    /**
     * single() throws when no dialog fragment of that type is attached, and also when more than
     * one is attached. A guide that did not show, or showed twice, therefore fails the test at the
     * lookup.
     */
    private inline fun <reified T : DialogFragment> FragmentActivity.dialogOf(): T =
        supportFragmentManager.fragments.filterIsInstance<T>().single()

    /**
     * findViewHolderForAdapterPosition gives null for a position with no bound holder, so the list
     * must be laid out first; the !! then fails the test instead of handing back a missing view.
     */
    private fun RecyclerView.tile(position: Int): View = findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * Taps a tile, reads the receiver name from the detail dialog, then presses its OK button. The
     * looper is idled after each click so the dialog is shown, and then gone, before returning. A
     * later call's single() lookup then finds only the new detail dialog.
     */
    private fun detailName(shell: CourierShellActivity, tile: View): String {
        tile.performClick()
        ShadowLooper.idleMainLooper()
        val detail = shell.dialogOf<ReorderItemDetailDialog>().dialog!!
        val name = detail.findViewById<TextView>(R.id.fragment_task_reorder_item_detail_receiver_name).text.toString()
        detail.findViewById<View>(R.id.fragment_task_reorder_item_detail_ok).performClick()
        ShadowLooper.idleMainLooper()
        return name
    }

    /** The customers of the Task tab's rows, laid out as on a phone's screen. */
    private fun customers(tasks: RecyclerView): List<String> {
        // Measures and lays out the list at each call, so a caller that polls this sees rows bound
        // after new data arrived. Only children laid out within the 1700 px height are returned.
        tasks.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1700, View.MeasureSpec.EXACTLY))
        tasks.layout(0, 0, 1080, 1700)
        return (0 until tasks.childCount).map { tasks.getChildAt(it).findViewById<TextView>(R.id.customer).text.toString() }
    }

    /**
     * downTime stays the gesture's start for every event while eventTime is the current uptime, so
     * the view measures the press's length from the DOWN; metaState is 0.
     */
    private fun touch(view: View, action: Int, x: Float, y: Float, downTime: Long) {
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0))
    }

    @Test
    fun draggedDeliveryLeadsTheTaskTab() {
        // The delivery is added before the activity starts, so the first list request already
        // returns it. The server then holds two deliveries, and the reorder list opens with the
        // other one first.
        MainPartSupport.endpoints(server).addDelivery(10001, 3, "TH0001A3", "Pranee Dee", "0834567890", 0)
        val main = Robolectric.buildActivity(ExpressActivity::class.java, AppTestSupport.login(server)).setup().get()
        val unfinished = main.findViewById<CheckBox>(R.id.unCompleteIndex)
        // The list arrives asynchronously: the wait ends once the list request has been made and
        // the unfinished counter no longer ends in "(0)".
        waitFor { server.paths().any { it.contains("ticket/simplified_list") } && !unfinished.text.endsWith("(0)") }
        // The Task tab's first-time hint points at the reorder button; a tap closes it.
        val menuGuide = main.dialogOf<ReorderMenuGuideDialog>().dialog!!
        val hint = menuGuide.findViewById<TextView>(R.id.task_reorder_menu_guide_text)
        assertEquals(main.getString(R.string.task_reorder_menu_guide), hint.text.toString())
        (hint.parent as View).performClick()
        ShadowLooper.idleMainLooper()
        assertFalse(menuGuide.isShowing)

        main.findViewById<TitleBarHomepage>(R.id.titlebar).imageLeft.performClick()
        // generateSequence pulls started-for-result intents until none is left, skipping any other
        // activity the main screen started; first throws if none is the shell. open is kept
        // because receiveResult matches the result to this request.
        val open = generateSequence { shadowOf(main).nextStartedActivityForResult }
            .first { it.intent.component?.className == CourierShellActivity::class.java.name }
        // The shell is built from the very intent main started, so it gets the same extras the
        // real launch carries.
        val shell = Robolectric.buildActivity(CourierShellActivity::class.java, open.intent).setup().get()
        // The first-time guide, its note with both highlighted parts; a tap closes it and shows the real list.
        val guide = shell.dialogOf<ReorderGuideDialog>().dialog!!
        val note = guide.findViewById<TextView>(R.id.fragment_task_reorder_guide_note)
        assertEquals(shell.getString(R.string.delivery_pack_reorder_mask_note,
            shell.getString(R.string.delivery_pack_reorder_mask_note_p_one),
            shell.getString(R.string.delivery_pack_reorder_mask_note_p_two)), note.text.toString())
        (note.parent as View).performClick()
        ShadowLooper.idleMainLooper()

        val rv = shell.findViewById<RecyclerView>(R.id.fragment_task_reorder_rv)
        // Laid out so tiles 0 and 1 have bound holders for tile() below.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1700, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 1700)
        // One tile for each of the two deliveries; the first shows position number "1".
        assertEquals(2, rv.adapter!!.itemCount)
        assertEquals("1", rv.tile(0).findViewById<TextView>(R.id.item_delivery_task_reorder_no).text.toString())
        assertEquals("Malee Srisuk", detailName(shell, rv.tile(0)))

        // Long-press the second tile and drag it onto the first. No frames run meanwhile: the drag's edge-scroll
        // asks for one on every frame, so a frame-driven clock here would never reach the long press's end.
        ShadowChoreographer.setPaused(true)
        val from = rv.tile(1)
        val to = rv.tile(0)
        val down = SystemClock.uptimeMillis()
        // The drag starts at the centre of the second tile and ends a quarter of the way across
        // the first tile, at its vertical centre. For example, with 200 px tiles at tops 0 and
        // 200, y runs from 300 down to 100.
        val (x0, y0) = from.left + from.width / 2f to from.top + from.height / 2f
        val (x1, y1) = to.left + to.width / 4f to to.top + to.height / 2f
        touch(rv, MotionEvent.ACTION_DOWN, x0, y0, down)
        // 600 ms of looper time passes with the finger held down, longer than the platform's
        // long-press timeout, so the drag is active before the first MOVE.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)
        // Ten MOVEs interpolate linearly: step 5 lands halfway, y = 200 in the example above. Each
        // step advances the clock by 20 ms.
        for (step in 1..10) {
            touch(rv, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * step / 10, y0 + (y1 - y0) * step / 10, down)
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
        }
        touch(rv, MotionEvent.ACTION_UP, x1, y1, down)
        // Frames resume only after the UP, so the drop's settle animation and the adapter's move
        // run during the following 500 ms idle.
        ShadowChoreographer.setPaused(false)
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        // A fresh layout binds holders in the new order before tile(0) is read.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1700, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 1700)
        assertEquals("Pranee Dee", detailName(shell, rv.tile(0)))

        // Back keeps the order: the Task tab's delivery list shows the dragged delivery first.
        shell.findViewById<com.velmebex.widget.titlebar.TitleBar>(R.id.fragment_task_reorder_title).back.performClick()
        // Back finishes the shell, which is what sets its result code and result intent.
        assertTrue(shell.isFinishing)
        // Robolectric does not deliver activity results by itself. This passes the shell's result
        // to main as the answer to the open request.
        shadowOf(main).receiveResult(open.intent, shadowOf(shell).resultCode, shadowOf(shell).resultIntent)
        // Switches the main screen to its delivery list, whose RecyclerView is read below.
        main.findViewById<View>(R.id.deliveryView).performClick()
        val tasks = main.findViewById<RecyclerView>(R.id.taskListView)
        // Polls because the Task tab reloads asynchronously after the result. customers() re-lays
        // the list at each poll.
        waitFor { customers(tasks) == listOf("Cust:Pranee Dee", "Cust:Malee Srisuk") }
        assertEquals(listOf("Cust:Pranee Dee", "Cust:Malee Srisuk"), customers(tasks))
    }

    @Test
    fun finishedDeliveriesStayOnTheTaskTabAfterReordering() {
        // No delivery is added here, so only the server's existing finished delivery is expected.
        val main = Robolectric.buildActivity(ExpressActivity::class.java, AppTestSupport.login(server)).setup().get()
        val unfinished = main.findViewById<CheckBox>(R.id.unCompleteIndex)
        waitFor { server.paths().any { it.contains("ticket/simplified_list") } && !unfinished.text.endsWith("(0)") }
        // The finished deliveries: the stand-in's one, Niran Boonmee.
        main.findViewById<View>(R.id.deliveryView).performClick()
        main.findViewById<View>(R.id.completedIndex).performClick()
        val tasks = main.findViewById<RecyclerView>(R.id.taskListView)
        // The wait also needs the OkHttp client to have no running calls. Otherwise a request
        // still in flight could replace the list after the snapshot taken below.
        waitFor { customers(tasks) == listOf("Cust:Niran Boonmee") && OKHttpWrapper.getClientInstance().dispatcher().runningCallsCount() == 0 }

        // The order screen opened, its guide closed, and left with back: the finished delivery is still listed.
        main.findViewById<TitleBarHomepage>(R.id.titlebar).imageLeft.performClick()
        val open = generateSequence { shadowOf(main).nextStartedActivityForResult }
            .first { it.intent.component?.className == CourierShellActivity::class.java.name }
        val shell = Robolectric.buildActivity(CourierShellActivity::class.java, open.intent).setup().get()
        (shell.dialogOf<ReorderGuideDialog>().dialog!!.findViewById<View>(R.id.fragment_task_reorder_guide_note).parent as View).performClick()
        ShadowLooper.idleMainLooper()
        shell.findViewById<com.velmebex.widget.titlebar.TitleBar>(R.id.fragment_task_reorder_title).back.performClick()
        // Captures the adapter's current list object before the result is delivered.
        val shown = (tasks.adapter as TaskListAdapter).mTaskDataList.single()
        shadowOf(main).receiveResult(open.intent, shadowOf(shell).resultCode, shadowOf(shell).resultIntent)
        // !== compares identity, so the wait ends only once the adapter holds a new list object,
        // proving a reload followed the result. singleOrNull gives null when the size is not one,
        // which also differs from shown; the next assertion then checks the contents.
        waitFor { (tasks.adapter as TaskListAdapter).mTaskDataList.singleOrNull() !== shown }
        assertEquals(listOf("Cust:Niran Boonmee"), customers(tasks))
    }
}
