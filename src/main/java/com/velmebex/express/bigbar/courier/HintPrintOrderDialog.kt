/*
 * Builds the content of the dialog that asks whether to print the waybill, and wires three tap
 * targets to the owning fragment. Printing dismisses the dialog, installs a print action on the
 * fragment and runs it in the fragment's lifecycle scope. Tapping the content either moves on to
 * the address hint or removes the fragment. The close icon removes the fragment. The
 * mandatoryPrintingEnabled flag hides the close icon and decides whether a content tap dismisses
 * the dialog.
 */
package com.velmebex.express.bigbar.courier

import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.velmebex.express.print.PrintT3Impl
import com.velmebex.express.task.data.ParcelData
import com.velmebex.ids.R as ViewIds
import org.jetbrains.anko.AlertBuilder
import kotlin.jvm.internal.Ref

/**
 *Desc: 是否打印运单dialog
 */
class HintPrintOrderDialog(
    private val fragment: DeviceLabelOrderFragment,
    private val mandatoryPrintingEnabled: Boolean?,
    private val dialog: Ref.ObjectRef<DialogInterface?>,
    private val packageCodeId: String,
    private val isFirst: Boolean
) :
    (AlertBuilder<out DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        val view = LayoutInflater.from(fragment._mActivity)
            .inflate(com.velmebex.express.courier.R.layout.hint_courier_print, null)
        // With mandatory printing on, the close icon keeps its layout space but becomes invisible,
        // so it takes no taps.
        if (mandatoryPrintingEnabled == true) {
            view.findViewById<ImageView>(ViewIds.id.closeHintDialog).visibility = View.INVISIBLE
            view.findViewById<TextView>(ViewIds.id._wait_a_moment).visibility = View.GONE
        }
        // 确定打印运单
        view.findViewById<TextView>(ViewIds.id.printRightNow).setOnClickListener {
            dialog.element?.dismiss()
            fragment.mPrintAction = object : PrintT3Impl(fragment, packageCodeId) {
                override suspend fun afterPrint(data: ParcelData, printSuccess: Boolean) {
                    // The fragment is removed after printing only when isEstimate is true,
                    // whatever printSuccess reports.
                    if (fragment.isEstimate) {
                        fragment.fragmentManager?.beginTransaction()
                            ?.remove(fragment)?.commitNowAllowingStateLoss()
                    }
                }
            }
            // launchWhenCreated holds the print call until the fragment is at least created.
            fragment.lifecycleScope.launchWhenCreated {
                fragment.mPrintAction?.printWrapper()
            }
        }
        // 点击弹窗内容
        view.setOnClickListener {
            if (isFirst) {
                fragment.hintPrintOrderAddress()
            } else if (!isFirst && mandatoryPrintingEnabled == false) {
                // 如果不是第一次，又没有打开必填打印，直接removeFragment
                fragment.fragmentManager?.beginTransaction()
                    ?.remove(fragment)?.commitNowAllowingStateLoss()
            }
            // Only an explicit false dismisses the dialog. With true or null, a repeated tap
            // leaves the dialog open and does nothing else, and a first tap only calls
            // hintPrintOrderAddress.
            if (mandatoryPrintingEnabled == false) dialog.element?.dismiss()
        }
        // 关闭打印运单提示
        view.findViewById<ImageView>(ViewIds.id.closeHintDialog)
            .setOnClickListener {
                fragment.fragmentManager?.beginTransaction()
                    ?.remove(fragment)?.commitNowAllowingStateLoss()
                dialog.element?.dismiss()
            }
        builder.customView = view
    }
}
