package com.velmebex.express.pickup

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.velmebex.core.activity.ShellActivity
import com.velmebex.express.AppTestSupport
import com.velmebex.express.configuration.data.ContactItem
import com.velmebex.express.static_resource_lib.StaticResourceProvider
import com.velmebex.express.core.flashAppDatabase
import com.velmebex.express.courier.R
import com.velmebex.express.weight.SizeDialog
import com.velmebex.express.weight.WeightInputDialog
import com.velmebex.express.task.data.PickupData
import com.velmebex.stub.CourierServer
import com.velmebex.stub.PickupEndpoints
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/** The pickup screens as the app opens them, for the pickup tests. */
object PickupScreens {
    /** PickupActivity as TaskFragment opens a pickup row of the task's category (the screen's class name, the task id and the task). */
    fun open(server: CourierServer, screen: Class<*>, taskId: Int): PickupActivity {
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

    /**
     * A call of 30 s the courier made today, as the app's call listener stores it in the call table (the device has no
     * telephony here): to a number, or about a pickup task. Room refuses the main thread, so it is written from another.
     */
    fun called(number: String, ticketId: Int? = null) {
        val now = System.currentTimeMillis() / 1000
        val call = ContactItem(number, now - 60, now - 30, 30, 30, 2, 10001L, ticket_id = ticketId)
        Thread { flashAppDatabase.flashContactsDao().addItem(call) }.apply { start() }.join()
    }

    /** Waits until the config file that the login screen downloads has filled [count] items of a category. */
    fun waitForConfig(key: String, count: Int) {
        val dao = StaticResourceProvider.getFlashStaticResourceDatabase().configItemDao()
        var size = 0
        AppTestSupport.waitFor {
            Thread { size = dao.queryByKey(key)?.size ?: 0 }.apply { start() }.join()
            size == count
        }
        check(size == count) { "the config has $size items of $key" }
    }

    /** Taps row [position] of a list once it has laid out its rows. */
    fun clickRow(list: RecyclerView, position: Int) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, list.measuredHeight)
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    private val keys = mapOf('0' to R.id.numberZero, '1' to R.id.numberOne, '2' to R.id.numberTWo, '3' to R.id.numberThree,
        '4' to R.id.numberFour, '5' to R.id.numberFive, '6' to R.id.numberSix, '7' to R.id.numberSeven,
        '8' to R.id.numberEight, '9' to R.id.numberNine, '.' to R.id.pointInput)

    /** Clears a keypad (InputNumberView) of what it was opened with, then taps [text] on it. */
    fun type(keypad: View, text: String) {
        repeat(6) { keypad.findViewById<View>(R.id.deleteInput).performClick() }
        text.forEach { keypad.findViewById<View>(keys.getValue(it)).performClick() }
    }

    /**
     * Weighs as the courier does on the weighing screen's dialogs: [kg] on the weight dialog's keypad and OK; then on
     * the size dialog "enter size", the length, width and height (cm) each chosen and typed, and OK.
     */
    fun weigh(kg: String, length: Int, width: Int, height: Int) {
        AppTestSupport.waitFor { ShadowDialog.getLatestDialog() is WeightInputDialog }
        val weight = ShadowDialog.getLatestDialog().findViewById<View>(R.id.inputView)
        type(weight, kg)
        weight.findViewById<View>(R.id.inputOk).performClick()
        AppTestSupport.waitFor { ShadowDialog.getLatestDialog() is SizeDialog }
        val size = ShadowDialog.getLatestDialog()
        size.findViewById<View>(R.id.number).performClick()
        val keypad = size.findViewById<View>(R.id.inputView)
        for ((side, cm) in listOf(R.id.lengthView to length, R.id.widthView to width, R.id.heightView to height)) {
            size.findViewById<View>(side).performClick()
            type(keypad, cm.toString())
        }
        keypad.findViewById<View>(R.id.inputOk).performClick()
        AppTestSupport.waitFor { !size.isShowing }
    }
}
