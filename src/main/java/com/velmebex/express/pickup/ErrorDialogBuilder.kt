/*
 * Fills an Anko alert builder with a custom view that shows the given title and reason, and wires
 * its confirm, close and cancel events to three listener classes. Those listeners act through this
 * builder's fragment and alertDialog. alertDialog is a shared holder, and its element must be set
 * to the shown dialog, or the buttons cannot dismiss anything.
 */
package com.velmebex.express.pickup

import android.content.DialogInterface
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import com.velmebex.express.courier.R
import com.velmebex.express.courier.R.id as ViewIds
import org.jetbrains.anko.AlertBuilder
import kotlin.jvm.internal.Ref

/**
 * 显示错误标题和原因的取消提示弹窗
 */
class ErrorDialogBuilder (val fragment: PickupCancelMarkFragment,
                          private val title:String,
                          private val reason:String,
                          val alertDialog:Ref.ObjectRef<DialogInterface?>
): (AlertBuilder<out DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        with(builder){
            // This fires only when the dialog is cancelled, not on dismiss(), so the close icon
            // leaves the choice in place.
            onCancelled(ErrorDialogCancelledListener(this@ErrorDialogBuilder))
            val v = LayoutInflater.from(fragment.context).inflate(R.layout.dialog_task_cancel_tips,null)
            v.findViewById<TextView>(ViewIds.titleFlag).text = title
            v.findViewById<TextView>(ViewIds._error_reason).text = reason
            // Confirm dismisses the dialog, clears the choice, then reruns the submit check.
            v.findViewById<TextView>(ViewIds._confirm).setOnClickListener(ErrorDialogConfirmListener(this@ErrorDialogBuilder))
            v.findViewById<ImageView>(ViewIds.closeDialog).setOnClickListener(ErrorDialogCloseListener(this@ErrorDialogBuilder))
            customView = v
        }
    }
}
