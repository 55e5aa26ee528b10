/*
 * Fills an Anko alert builder with the attendance success layout, stamped with the current HH:mm
 * time, and sets up its close view for a three-second auto-close. It replaces the fragment's
 * dialogTimer with a new Timer that runs CountdownTask each second, and the same close view gets
 * DismissClickListener for manual closing. The successDialog reference is shared with both so that
 * either can dismiss the dialog once it has been stored there.
 */
package com.velmebex.backyard.mileage

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.view.LayoutInflater
import android.widget.Button
import android.widget.TextView
import com.velmebex.backyard.attendance.R.layout as LayoutIds
import com.velmebex.backyard.attendance.R.string as StringIds
import com.velmebex.backyard.attendance.R.id as ViewIds
import org.jetbrains.anko.AlertBuilder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Timer
import kotlin.jvm.internal.Ref

internal class SuccessDialogBuilder(
        val fragment: OdometerReportFragment,
        val successDialog: Ref.ObjectRef<DialogInterface?>
) : (AlertBuilder<out DialogInterface>) -> Unit {


    @SuppressLint("SimpleDateFormat")
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        val dialogView = LayoutInflater.from(fragment
                .context).inflate(LayoutIds.dialog_attendance_success, null)

        val dateFormat = SimpleDateFormat("HH:mm")
        val dateInstance = Date(System.currentTimeMillis())
        dialogView.findViewById<TextView>(ViewIds._tips_success).apply {
            text = "${fragment.getString(StringIds.identify_success)} ${dateFormat
                    .format(dateInstance)} "
        }
        // Cancelling any earlier timer first keeps an older countdown from dismissing or
        // refreshing while this dialog is shown.
        fragment.dialogTimer?.cancel()
        fragment.dialogTimer = Timer()
        dialogView.findViewById<TextView>(ViewIds._close).run {
            // Starting at 3, the label reads 3 s, 2 s, then 1 s, and the dialog closes on the tick
            // at about 2 s.
            val secondsLeft = Ref.IntRef().apply { element = 3 }
            fragment.dialogTimer?.schedule(CountdownTask(this, secondsLeft, this@SuccessDialogBuilder), 0, 1000L)
        }
        // This is the same _close view used for the countdown above, looked up here as a Button,
        // which is a TextView subclass.
        dialogView.findViewById<Button>(ViewIds._close)
                .setOnClickListener(DismissClickListener(this@SuccessDialogBuilder))
        builder.apply {
            customView = dialogView
        }
    }

}
