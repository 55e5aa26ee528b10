/*
 * Handles the confirm tap on the signing screen by checking the fragment's state and then starting
 * submission, sometimes only after a confirmation dialog. It reads state held by SignerFragment:
 * the chosen signer id, the receiver text field, the two captured images and the delivery data.
 * The checks run in a fixed order: signer chosen, receiver name given, an image captured, then a
 * payment type picked when one is required. The confirm button is disabled first and is re-enabled
 * on each rejection, and when the dialog is declined or cancelled.
 */
package com.velmebex.express.delivery

import android.app.AlertDialog
import android.text.TextUtils
import android.view.View
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import com.velmebex.express.helper.DeliveryHelper
import com.velmebex.express.util.ParcelTextFormatter
import com.velmebex.widget.input.ClearImageEditText
import org.jetbrains.anko.alert

/**
 * 确认提交
 */
internal class SignerConfirmClickListener(private val fragment: SignerFragment) :
    View.OnClickListener {

    override fun onClick(v: View?) {
        fragment.run {
            // Disabling first blocks repeated taps while the checks run.
            requireView().findViewById<TextView>(R.id.signConfirm).isEnabled = false
            // A signer id of -1 is treated as no selection.
            if (singerId == -1) {
                Toast.makeText(
                    requireActivity(), R.string.signer_choose, Toast.LENGTH_SHORT
                ).show()
                requireView().findViewById<TextView>(R.id.signConfirm).isEnabled = true
                return
            }

            val receiver = requireView().findViewById<ClearImageEditText>(R.id.editText).text
            // The text may be null, and TextUtils.isEmpty treats null as empty, so both a missing
            // and a whitespace-only name are rejected.
            if (TextUtils.isEmpty(receiver?.trim())) {
                Toast.makeText(
                    requireActivity(), R.string.hintProxyName, Toast.LENGTH_SHORT
                ).show()
                requireView().findViewById<TextView>(R.id.signConfirm).isEnabled = true
                return
            }

            // Either image alone is enough.
            if (mSignImage == null && mOtherImage == null) {
                Toast.makeText(
                    requireActivity(), R.string.hint_customer_signer, Toast.LENGTH_SHORT
                ).show()
                requireView().findViewById<TextView>(R.id.signConfirm).isEnabled = true
                return
            }

            // 收款方式
            if (mDeliveryData.cod_enabled) {
                // An unchecked radio group is rejected only while QR payment is open; otherwise it
                // passes.
                if (requireView().findViewById<RadioGroup>(R.id.receiptType).checkedRadioButtonId == -1 && DeliveryHelper.deliveryService.qrPaymentIsOpen()) {
                    requireView().findViewById<TextView>(R.id.signConfirm).isEnabled = true
                    Toast.makeText(
                        requireActivity(), R.string.choosePayType, Toast.LENGTH_SHORT
                    ).show()
                    return
                }
            }

            // Captured here so the dialog callbacks can re-enable the same button later.
            val signConfirmView = requireActivity().findViewById<TextView>(R.id.signConfirm)
            // Example: cod_enabled true with all three payment flags false takes the first branch;
            // settlement_category 1, returned true and a returned_parcel_amount of 50 takes the
            // second.
            if ((mDeliveryData.cod_enabled && !mDeliveryData.qr_code_payment_flag && !mDeliveryData.qr_code_payment_air_pay_flag && !mDeliveryData.credit_payment_flag) ||// 货到付款
                (mDeliveryData.settlement_category == 1 && mDeliveryData.returned && mDeliveryData.returned_parcel_amount > 0)// 次日上门退
            ) {
                val message = StringBuilder().run {
                    // The outer condition guarantees that one of the two cases holds, so the else
                    // branch is only reached for the return case.
                    if (mDeliveryData.cod_enabled && !mDeliveryData.qr_code_payment_flag && !mDeliveryData.qr_code_payment_air_pay_flag && !mDeliveryData.credit_payment_flag) {
                        append(getString(R.string.COD_money_hint))
                        append(" ")
                        append(
                            ParcelTextFormatter.getMoneyText(mDeliveryData.cod_amount)
                        )
                        append(" ")
                    } else {
                        // 次日上门退
                        append(getString(R.string.arrivePayHint))
                        append(" ")
                        append(
                            ParcelTextFormatter.getMoneyText(mDeliveryData.returned_parcel_amount)
                        )
                        append("  ")
                    }
                    append(getString(R.string.th_unit))
                    toString()
                }
                // The dialog is shown only while the activity is attached and not finishing.
                activity?.let {
                    if (!it.isFinishing) {
                        it.alert(message) {
                            // Yes starts submission; No closes the dialog and re-enables the
                            // button.
                            positiveButton(android.R.string.yes) {
                                fragment.run {
                                    startSubmitDelivery()
                                    it.dismiss()
                                }
                            }
                            negativeButton(android.R.string.no) {
                                fragment.run {
                                    it.dismiss()
                                    signConfirmView.isEnabled = true
                                }
                            }

                            // Because touches outside the dialog are ignored, cancelling goes
                            // through this callback, which re-enables the button.
                            onCancelled { signConfirmView.isEnabled = true }
                        }.show().let {
                            (it as AlertDialog?)?.setCanceledOnTouchOutside(
                                false
                            )
                        }
                    }
                }

            } else {
                // Any other combination submits without asking.
                startSubmitDelivery()
            }
        }
    }
}
