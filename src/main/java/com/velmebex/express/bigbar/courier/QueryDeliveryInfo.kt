/*
 * Loads a parcel's delivery details from the server and sets up the delivered screen's payment and
 * contact steps. The query function awaits TaskService's delivery check, stores the result on the
 * fragment and shows or hides the pay row, payment choices and status. It then picks one payment
 * path and one contact path, some launched through lifecycleScope. The loading dialog, isShowing
 * and judgeEnable are reset in a finally block, whatever the outcome.
 */
package com.velmebex.express.bigbar.courier

import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.courier.R
import com.velmebex.express.input.data.InputData
import com.velmebex.express.task.TaskService
import com.velmebex.express.user.UserDataServiceFileImpl
import com.velmebex.express.util.ParcelTextFormatter
import com.velmebex.widget.dialog.LoadingDialog
import com.velmebex.widget.tabview.TabView
import retrofit2.Retrofit
import kotlinx.coroutines.CoroutineScope
import retrofit2.converter.gson.GsonConverterFactory

internal suspend fun DeliveredFragment.queryDeliveryInfo(
    pno: String,
    isFromScanner: Boolean,
    inputData: InputData?,
    dialog: LoadingDialog
) {
    // There is no catch, so a network or parse error still reaches the caller, but the finally
    // block runs first.
    try {
        // A new Retrofit client is built on each call; awaitFlashResponse suspends until the reply
        // arrives and may give null.
        val result = Retrofit.Builder()
            .client(OKHttpWrapper.getClientInstance())
            .addConverterFactory(GsonConverterFactory.create())
            .baseUrl(fetchCallUrl())
            .build()
            .create(TaskService::class.java)
            .getDeliveryEnable(pno, isFromScanner)
            .awaitFlashResponse()

        // The order id tab shows pno even when the reply has no data, and UploadImageAction reads
        // it back to name the signature file.
        requireView().findViewById<TabView>(R.id.tab_orderId).tvMiddle.text = pno
        // The fragment's state and the payment and contact views change only when data is present;
        // otherwise only the finally block acts.
        result?.data?.let { info ->
            paymentFlag = isFromScanner
            this.inputData = inputData
            deliveryInfo = info
            // The pay row shows for COD parcels or when settlement_type is 2 with
            // settlement_category 1, matching the two text branches below.
            requireView().findViewById<LinearLayout>(R.id.llPay).visibility =
                if (info.cod_enabled || (info.settlement_type == 2 && info.settlement_category == 1)) View.VISIBLE else View.GONE
            //代收
            if (info.cod_enabled) {
                requireView().findViewById<TextView>(R.id.payDetail).text =
                    SpannableStringBuilder("${getString(R.string.help_charge)} ${ParcelTextFormatter.getMoneyText(info.cod_amount)}")
                        .apply {
                            // The span starts after the label, so only the space and amount are
                            // coloured: a 6-letter label and a 5-character amount give a span from
                            // 6 to 12.
                            setSpan(
                                ForegroundColorSpan(Color.parseColor("#fe0000")),
                                resources.getString(R.string.help_charge).length,
                                this.length,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                        }
            }
            // This runs after the COD branch, so when both conditions hold, this text replaces the
            // COD amount in payDetail.
            if (info.settlement_type == 2 && info.settlement_category == 1) {
                requireView().findViewById<TextView>(R.id.payDetail).text =
                    SpannableStringBuilder("${info.settlement_type_text} ${ParcelTextFormatter.getMoneyText(info.store_total_amount)}")
                        .apply {
                            setSpan(
                                ForegroundColorSpan(Color.parseColor("#fe0000")),
                                "${info.settlement_type_text}".length,
                                this.length,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                        }
            }
            //代收件在用户开通扫码收款或 open_air_pay 时显示收款方式模块
            if (info.cod_enabled) {
                // This block only turns the choice section and list on; it never hides them, so
                // they keep their earlier visibility otherwise.
                if((UserDataServiceFileImpl.getInstance().userInfo?.opened_qr_code_payment == true||deliveryInfo?.open_air_pay==true)
                ) {
                    requireView().findViewById<ConstraintLayout>(R.id.llChoosePay).visibility =
                        View.VISIBLE
                    requireView().findViewById<TextView>(R.id._bank_abandon_list).visibility =
                        View.VISIBLE
                }
            }

            //控制airPay收款按钮显示
            requireView().findViewById<RadioButton>(R.id.airPayReceipts).visibility = if(deliveryInfo?.open_air_pay==true){
                View.VISIBLE
            }else{
                View.GONE
            }
            //如果用户有权限展示QR收款按钮
            requireView().findViewById<RadioButton>(R.id.qrReceipts).visibility = if(
                UserDataServiceFileImpl.getInstance().userInfo?.opened_qr_code_payment == true
            ){
                View.VISIBLE
            }else{
                View.GONE
            }

            //控制线上支付状态是否可见
            if (info.cod_enabled && (info.qr_code_payment_flag || info.qr_code_payment_air_pay_flag)) {
                // The status text is only made visible here, never hidden.
                requireView().findViewById<TextView>(R.id.payState).visibility = View.VISIBLE
            }
            // Only the first matching flag is acted on: QR first, then AirPay, then credit, then
            // plain COD. With both the QR and credit flags set, only applyQrCodePayment runs.
            if (deliveryInfo?.qr_code_payment_flag == true) {
                applyQrCodePayment()
            }else if(deliveryInfo?.qr_code_payment_air_pay_flag == true){
                applyAirPayReceipt()
            } else if (deliveryInfo?.credit_payment_flag == true) {
                applyCreditPayment()
            }else if (deliveryInfo?.cod_enabled == true) {

                // launchWhenCreated starts the block only once the lifecycle has reached at least
                // CREATED.
                lifecycleScope.launchWhenCreated(PayDetailBlock(payInfo = null))
            }
            // This runs after the payment branch has been chosen.
            updateOtherOperate()
            //配置了提前联系时走这里

            if (deliveryInfo?.pre_call_switch == true) {
                // pre_call_switch comes first; the contact flag and customer claim are checked
                // only when it is off.
                checkNewRules()
            } else {
                if (info.delivery_contact_flag) {
                    lifecycleScope.launchWhenCreated(ContactBlock())
                } else if (deliveryInfo?.customer_claim_enabled == true) {
                    customerClaimDialog(CustomerClaimAction)
                }
            }
            // Gives the let block an explicit Unit result.
            Unit

        }
    } finally {
        // These run on success, on empty data and on error, so the dialog never stays open and the
        // confirm state is checked again.
        isShowing = false
        dialog.dismiss()
        judgeEnable()
    }
}

// The blocks that the delivery query launches (named by its calls). Plain COD with no online payment: the pay row
// already shows the amount, credit payment is offered when the server has it for the parcel, and the confirm button
// is re-evaluated.
@Suppress("FunctionName", "UNUSED_PARAMETER")
private fun DeliveredFragment.PayDetailBlock(payInfo: Any?): suspend CoroutineScope.() -> Unit = {
    updateFlashQrReceiptVisibility()
    judgeEnable()
}

// A parcel that must be contacted first: the customer's claim, then without a call on record the user is asked to
// call the receiver or say no call is needed.
@Suppress("FunctionName")
private fun DeliveredFragment.ContactBlock(): suspend CoroutineScope.() -> Unit = { checkDeliveryCustomerClaim() }

// Closing the customer-claim dialog needs no further step.
private val CustomerClaimAction: () -> Unit = {}
