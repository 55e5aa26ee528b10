/*
 * Counts the success dialog's close label down once per timer tick and, when the count reaches
 * zero, closes the dialog, stops the timer and refreshes the fragment. It shares the IntRef
 * counter with SuccessDialogBuilder, which starts it at 3 and schedules this task every 1000 ms
 * from time 0. Each step runs only while the fragment is attached and its activity is alive, and
 * UI work is posted with runOnUiThread because TimerTask runs on the timer's own thread.
 */
package com.velmebex.backyard.mileage

import android.widget.CheckBox
import android.widget.TextView
import com.velmebex.backyard.attendance.R.string as StringIds
import com.velmebex.backyard.attendance.R.id as ViewIds
import com.velmebex.backyard.ui.vehicle.VehicleInfoFragment
import kotlin.jvm.internal.Ref
import java.util.TimerTask

internal class CountdownTask(private val closeText: TextView, private val secondsLeft: Ref.IntRef,
                             private val dialog: SuccessDialogBuilder) : TimerTask() {
    override fun run() {

        if (!dialog.fragment.isDetached && dialog.fragment._mActivity != null && !dialog.fragment._mActivity.isFinishing) {
            // The label uses the value taken before the decrement, so a start of 3 shows 3, 2, then 1 seconds.
            val shown = secondsLeft.element
            secondsLeft.element = shown - 1
            dialog.fragment._mActivity.runOnUiThread {
                closeText.text = "${dialog.fragment.getString(StringIds.i_know)}(${shown} s)"
            }
        }
        if (!dialog.fragment.isDetached && dialog.fragment._mActivity != null && !dialog.fragment._mActivity.isFinishing) {
            // With a start of 3 the ticks at 0 s and 1 s leave 2 and 1, and the tick at about 2 s
            // leaves 0, so the dialog closes right after showing 1 s.
            if (secondsLeft.element <= 0) {
                dialog.successDialog.element?.dismiss()

                // Cancelling the timer stops further ticks, so the counter does not go below zero
                // and the dismissal and refresh do not repeat.
                dialog.fragment.dialogTimer?.cancel()
                dialog.fragment._mActivity.runOnUiThread {
                    dialog.fragment.refreshData(true)
                }

                // 切换车辆
                dialog.fragment.view?.findViewById<CheckBox?>(ViewIds._change_car)?.takeIf { it.isChecked }?.let {
                    // Runs only when the change-car checkbox is ticked, the same step
                    // DismissClickListener takes on a manual close.
                    dialog.fragment.start(VehicleInfoFragment())
                }


            }
        }
    }
}
