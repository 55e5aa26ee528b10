/*
 * Shows the same address-change dialog as the parent, but makes the skip view visible so the user
 * can either print or skip. Confirm dismisses the dialog and relaunches printWrapper at
 * PrintState.BeforeConnect. Skip dismisses it and hands control to skipAfter, which each subclass
 * defines.
 */
package com.velmebex.express.print

import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.courier.R

import org.jetbrains.anko.alert

/**
 *    desc   : 可跳过的地址更改打印不足
 */
abstract class PrintChangeSkipImpl constructor(context: LoggingFragment,
                                               printOrderId: String,
                                               message: String) : PrintChangeNotSkipImpl(context, printOrderId, message) {

    /**
     * Unlike the parent, this version never reads mDialogCancelable.
     */
    override suspend fun beforeConnect(): Boolean {
        var alertDialog: DialogInterface? = null

        val host = mContext.requireActivity()
        alertDialog = host.alert {
            val view = LayoutInflater.from(mContext.activity).inflate(R.layout.hint_change_parcel, null)
            // 确定
            val okView = view.findViewById<TextView>(R.id.printOrder)
            okView.setOnClickListener {
                alertDialog?.dismiss()
                // Printing resumes only after the tap, once the fragment's lifecycle is at least
                // CREATED.
                mContext.lifecycleScope.launchWhenCreated {
                    printWrapper(PrintState.BeforeConnect)
                }
            }

            // 跳过打印
            val skipView = view.findViewById<TextView>(R.id.skipPrint)
            skipView.setOnClickListener {
                alertDialog?.dismiss()
                // What skipping means is left to the subclass; this dialog only closes.
                skipAfter()
            }
            // The shared layout has the skip view, and here it is set visible.
            skipView.visibility = View.VISIBLE

            val hintView = view.findViewById<TextView>(R.id.notPrintHint)
            hintView.text = mMessage
            customView = view
        }.show()

        return true
    }

    abstract fun skipAfter()
}
