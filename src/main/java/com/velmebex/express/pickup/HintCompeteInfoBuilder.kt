/*
 * Builds the custom view for a confirmation alert that sums up the pickup before it is completed.
 * It shows the collected parcel count and sometimes the total amount. Both buttons close the
 * dialog through the shared Ref, so the caller must store the dialog there before a tap. Left
 * backs out to judgeCompleteEnable, and right goes on to pickComplete.
 */
package com.velmebex.express.pickup

import android.content.DialogInterface
import android.view.LayoutInflater
import android.widget.TextView
import com.velmebex.express.courier.R
import com.velmebex.express.util.ParcelTextFormatter
import com.velmebex.express.courier.R.id as ViewIds
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AlertBuilder

internal class HintCompeteInfoBuilder(
    private val fragment: BasePickDetailFragment,
    private val dialog: Ref.ObjectRef<*>
) : (AlertBuilder<out DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        // With a null parent, the inflated view gets no layout params from a root; the alert sizes
        // it as its custom view.
        val view = LayoutInflater.from(fragment.context).inflate(R.layout.hint_view, null)
        view.findViewById<TextView>(ViewIds.tvHint).text =
            fragment.getString(R.string.confirmInfo) + "\n\n" +
                    fragment.getString(R.string.parcel_numbers) + ":" +
                    (fragment._mActivity as? PickupActivity)?.mPickupDetail?.collected_parcel_number +
                    " \n" +
                    if (((fragment._mActivity as? PickupActivity)?.mPickTaskDetail?.settlement_category ?: 0) == 2) "" else
                        fragment.getString(R.string.totoal) + "：" +
                                ParcelTextFormatter.getMoneyText((fragment._mActivity as? PickupActivity)?.mPickupDetail?.total_amount
                                    ?: 0)
        view.findViewById<TextView>(ViewIds.leftBtn).setOnClickListener {
            (dialog.element as DialogInterface?)?.dismiss()
            fragment.judgeCompleteEnable()
        }
        view.findViewById<TextView>(ViewIds.rightBtn).setOnClickListener {
            // Disabling the button first stops a quick second tap from calling pickComplete twice.
            view.findViewById<TextView>(ViewIds.rightBtn).isEnabled = false
            (dialog.element as DialogInterface?)?.dismiss()
            fragment.pickComplete()
        }
        builder.customView = view
        builder.onCancelled { fragment.judgeCompleteEnable() }
    }
}
