/*
 * Builds the content of the print-address hint dialog: the close icon and the acknowledge text
 * both dismiss the dialog and then remove the owning fragment. The dialog is held in a shared
 * reference that is read when tapped, so it can be stored after this builder runs; if it is still
 * null, the dismiss call is skipped.
 */
package com.velmebex.express.bigbar.courier

import android.content.DialogInterface
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import com.velmebex.ids.R as ViewIds
import org.jetbrains.anko.AlertBuilder
import kotlin.jvm.internal.Ref

/**
 *Desc: 打印运单地址提示dialog
 */
class HintPrintAddressDialog(
    private val fragment: DeviceLabelOrderFragment,
    private val dialog: Ref.ObjectRef<DialogInterface?>
) : (AlertBuilder<out DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        val view = LayoutInflater.from(fragment._mActivity)
            .inflate(com.velmebex.express.courier.R.layout.hint_print_address, null)
        view.findViewById<ImageView>(ViewIds.id.closeAddressDialog)
            .setOnClickListener {
                dialog.element?.dismiss()
                // commitNowAllowingStateLoss removes the fragment right away and does not throw if
                // its state is already saved.
                fragment.fragmentManager?.beginTransaction()
                    ?.remove(fragment)?.commitNowAllowingStateLoss()
            }
        view.findViewById<TextView>(ViewIds.id.iKnowPrint)
            .setOnClickListener {
                dialog.element?.dismiss()
                fragment.fragmentManager?.beginTransaction()?.remove(fragment)
                    ?.commitNowAllowingStateLoss()
            }
        builder.customView = view
    }
}
