/*
 * Handles the delivery-confirm click for a DeliveredFragment. If pre-call is switched on and no
 * dial has been checked yet, it runs the fragment's rule check instead of confirming. For
 * cash-on-delivery parcels, or store-settled parcels with an amount to collect, that are not paid
 * by QR or credit, it first shows a confirmation dialog with the amount, which a tap outside
 * cannot dismiss. Otherwise it confirms at once, passing the signer id and the current edit text.
 */
package com.velmebex.express.bigbar.courier

import android.app.AlertDialog
import android.view.View

import com.velmebex.core.app.ExpressApplication
import com.velmebex.express.courier.R
import com.velmebex.express.util.ParcelTextFormatter
import com.velmebex.ids.R as ResourceIds
import com.velmebex.widget.input.ClearImageEditText

import org.jetbrains.anko.alert

/**
 * 派件确认点击监听
 */
class DeliveryConfirmClickListener(private val fragment: DeliveredFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (fragment.deliveryInfo != null && fragment.deliveryInfo?.pre_call_switch == true && !fragment.dialChecked) {
            fragment.checkNewRules()
            return
        }
        // Collection is due when COD is enabled, or when settlement category 1 with type 2 has a
        // positive store amount; && binds tighter than ||, so the amount check applies only to the
        // store branch.
        if (fragment.deliveryInfo != null && (fragment.deliveryInfo!!.cod_enabled || fragment.deliveryInfo!!.settlement_category == 1 && fragment.deliveryInfo!!.settlement_type == 2 && fragment.deliveryInfo!!.store_total_amount > 0)) {
            // Parcels flagged for QR or credit payment skip the dialog and fall through to a
            // direct confirm.
            if (fragment.deliveryInfo == null || !fragment.deliveryInfo!!.qr_code_payment_air_pay_flag) {
                if (fragment.deliveryInfo == null || !fragment.deliveryInfo!!.credit_payment_flag) {
                    // With no top activity, or one that is finishing, the click is dropped without
                    // confirming.
                    val activity = ExpressApplication.instance().mTopActivity ?: return
                    if (activity.isFinishing) return
                    (activity.alert(
                        message = StringBuilder().run {
                            // The same store-settlement test picks the hint and amount; every
                            // other case shows the COD amount, and both end with the unit string.
                            if (fragment.deliveryInfo!!.settlement_type == 2 && fragment.deliveryInfo!!.settlement_category == 1) {
                                append(fragment.getString(R.string.arrivePayHint))
                                append(" ")
                                append(ParcelTextFormatter.getMoneyText(fragment.deliveryInfo!!.store_total_amount))
                                append("  ")
                            } else {
                                append(fragment.getString(R.string.COD_money_hint))
                                append(" ")
                                append(ParcelTextFormatter.getMoneyText(fragment.deliveryInfo!!.cod_amount))
                                append(" ")
                            }
                            append(fragment.getString(R.string.th_unit))
                        }.toString()
                    ) {
                        // Yes confirms with the edit text as read at tap time, then closes the
                        // dialog.
                        positiveButton(android.R.string.yes) {
                            fragment.deliveryConfirm(
                                fragment.singerId,
                                this@DeliveryConfirmClickListener.fragment.requireView().findViewById<ClearImageEditText>(
                                    ResourceIds.id.editText
                                ).text.toString()
                            )
                            it.dismiss()
                        }
                        negativeButton(android.R.string.no) { it.dismiss() }
                    }.show() as AlertDialog)
                        .setCanceledOnTouchOutside(false)
                    return
                }
            }
        }
        // Reached when deliveryInfo is null, no collection is due, or payment is by QR or credit.
        fragment.deliveryConfirm(
            fragment.singerId,
            this@DeliveryConfirmClickListener.fragment.requireView().findViewById<ClearImageEditText>(
                ResourceIds.id.editText
            ).text.toString()
        )
    }
}
