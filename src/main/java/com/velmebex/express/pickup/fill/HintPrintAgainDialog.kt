/*
 * Asks for confirmation before printing a parcel again, in a custom-layout alert. Cancel just
 * closes it; confirm closes it and reruns the fragment's current print action.
 */
package com.velmebex.express.pickup.fill

import android.content.DialogInterface
import android.view.LayoutInflater
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.velmebex.express.courier.R
import com.velmebex.express.courier.R.id as ViewIds
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.support.v4.alert

fun BaseFillFragment.hintPrintAgain() {
    // Lets listeners built before show() returns reach the dialog, which is assigned once show()
    // does.
    val alertDialog = Ref.ObjectRef<DialogInterface?>()
    alertDialog.element = alert {
        if (context == null) return@alert
        val hintAgainView = LayoutInflater.from(context).inflate(R.layout.hint_print_again, null)

        val hintMessage = hintAgainView.findViewById<TextView>(ViewIds.hintMessage)
        hintMessage.text = resources.getString(R.string.confirm_print_again)

        val cancelPrint = hintAgainView.findViewById<TextView>(ViewIds.cancelPrint)
        cancelPrint.setOnClickListener {
            alertDialog.element?.dismiss()
        }

        val confirmPrint = hintAgainView.findViewById<TextView>(ViewIds.confirmPrint)
        confirmPrint.setOnClickListener {
            alertDialog.element?.dismiss()
            // Waits until the lifecycle is at least CREATED; if mPrintAction is null, nothing
            // prints.
            lifecycleScope.launchWhenCreated {
                mPrintAction?.printWrapper()
            }
        }

        customView = hintAgainView
    }.show()
}
