/*
 * Submits a big-customer pickup for one parcel number to the TaskService backend and merges the
 * server's reply into the hosting PickupActivity and this fragment. run() builds a Retrofit
 * client, sends the weight, dimensions, skip tips, approval record id and weighing category, and
 * then awaits a reply typed as ResponseData<OverWeightData?>. On success it replaces the
 * activity's pickup totals, prepends the parcel to the fragment's list and adapter, refreshes the
 * on-screen counters and may start a replacement print. Error replies arrive as FlashErrorResponse
 * and are handled by their code. The finally block clears the loading dialog, the busy flag and
 * the pending number, so the next scan can go ahead.
 */
package com.velmebex.express.bigbar.courier

import android.app.Activity
import android.os.Bundle
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.ResponseData
import com.velmebex.core.net.call.FlashErrorResponse
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.bigbar.adapter.BigCustAdpter
import com.velmebex.express.courier.R
import com.velmebex.express.login.Login
import com.velmebex.express.parcel.data.KaPickupBody
import com.velmebex.express.parcel.data.OverWeightData
import com.velmebex.express.pickup.PickupActivity
import com.velmebex.express.task.TaskService
import com.velmebex.express.task.data.PickupReturnData
import com.velmebex.express.task.data.WeightData
import com.velmebex.express.util.MiscUtils
import com.velmebex.ids.R.id as ViewIds
import com.velmebex.widget.dialog.LoadingDialog
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.jetbrains.anko.alert
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The loading dialog is owned by the caller, but this task dismisses it once run() ends, whatever
 * the outcome.
 */
class BigCustPickupTask(
        val fragment: BigCustPickupFragment,
        val pno: String,
        val weightData: WeightData?,
        private val skippingTips: List<Int>?,
        val isFromScanner: Boolean,
        private val loading: LoadingDialog) {
    /**
     * This must run on a thread that may touch views, because it writes TextViews and shows alerts
     * and toasts directly.
     */
    suspend fun run() {
        try {
            // A new Retrofit instance is built on each call, with its base URL taken from
            // fetchCallUrl() at that moment.
            val pk = Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                    .create(TaskService::class.java)
                    .bigCusPickup(pno,
                    (fragment.activity as? PickupActivity)?.mPickTaskDetail!!.id.toString(),
                    KaPickupBody(
                            weightData?.weight,
                            weightData?.length,
                            weightData?.width,
                            weightData?.height,
                            skipping_tips = skippingTips,
                            pickup_approve_record_id = (fragment.activity as? PickupActivity)?.mPickTaskDetail?.pickup_approve_record_id,
                            parcel_weighing_category = fragment.weighCategory
                    ),
                    isFromScanner)
            // With throwOnUnhandled set to true, error replies are thrown as FlashErrorResponse
            // and handled below. A null result or null data updates nothing.
            val res = pk.awaitFlashResponse(throwOnUnhandled = true, type = object : TypeToken<ResponseData<OverWeightData?>>() {}.type)
            fragment.isShowing = false
            val data = res?.data
            if (data != null) {
                fragment.setFragmentResult(Activity.RESULT_OK, Bundle())
                (fragment.activity as? PickupActivity)?.mPickupDetail?.apply {
                    // Only this counter is incremented locally; the other totals are overwritten
                    // with the values the server computed.
                    collected_parcel_number += 1
                    // Inserting at index 0 keeps the most recent parcel first.
                    collected_parcels.add(0, data.parcel_info)
                    total_weight = data.total_weight
                    total_amount = data.total_amount
                    parcel_number = data.parcel_number
                    deducted_total_amount = data.deducted_total_amount
                    coupon_use_amount = data.coupon_use_amount
                    receivable_amount = data.receivable_amount
                    deductions_amount = data.deductions_amount
                    vat_cod_poundage_amount = data.vat_cod_poundage_amount
                }
                (fragment.activity as? PickupActivity)?.mPickTaskDetail?.start_enabled = true
                // The fragment's list and the adapter are updated separately, so both must receive
                // the same parcel to stay in step.
                fragment.parcels.add(0, data.parcel_info)
                val adapter = fragment.view?.findViewById<ListView>(ViewIds.lv_pickup)?.adapter as? BigCustAdpter
                adapter?.updateOne(data.parcel_info)
                if (data.parcel_info.cod_enabled) {
                    // The COD count grows only for parcels with cod_enabled. For example, three
                    // scans with one COD parcel give a count of 1 and a pick count of 3.
                    fragment.codCount += 1
                }
                val codView = fragment.view?.findViewById<TextView>(ViewIds.cod_number)
                codView?.text = fragment.codCount.toString()
                val pickView = fragment.view?.findViewById<TextView>(ViewIds.pick_number)
                // The pick count is read from parcels.size and not kept as a separate counter.
                pickView?.text = fragment.parcels.size.toString()

                // 改单时需要打印改单小票
                if (data.parcel_info.replacement_enabled == true) {
                    MiscUtils.playSound(R.raw.replace_printing)
                    // The print action is stored on the fragment, which keeps it reachable after
                    // this task returns.
                    fragment.mPrintAction = SkipPrintAction(fragment, pno, fragment.getString(R.string.this_parcel_needs_to_be_replace_order_printing), this)
                    fragment.mPrintAction?.printWrapper()
                }
            }
        } catch (e: FlashErrorResponse) {
            // Each error code chooses its own handling, and any code not listed falls through to a
            // toast.
            when (e.errorResponse.code) {
                100112 -> {
                    Login.instance.reLogin()
                }
                101855 -> {
                    // This cast lets the branch read the message as typed reply data.
                    val errorData = e.errorResponse as ResponseData<OverWeightData?>
                    fragment.requireActivity().alert {
                        message = errorData.message
                        positiveButton(R.string.confirm_text) {
                            // A new coroutine is needed because the button callback cannot
                            // suspend, and it runs on Main because it shows UI.
                            GlobalScope.launch(Dispatchers.Main) {
                                val profile = fragment.getProfile().await()
                                val validate = fragment.getValidateResData(pno).await()
                                // If either lookup returns null, nothing more happens and the
                                // parcel is not submitted again.
                                if (profile != null && validate != null) {
                                    OnDismissCalculation(fragment, profile, validate, pno, isFromScanner, weightData!!.weight, weightData.height, weightData.width, weightData.length).run()
                                }
                            }
                        }
                        negativeButton(R.string.text_cancel) {
                            // Cancelling drops the pending parcel number.
                            fragment.mPno = ""
                        }
                    }.show()
                }
                // This code only shows the message and offers no retry.
                101856 -> {
                    val errorData = e.errorResponse as ResponseData<OverWeightData?>
                    fragment.requireActivity().alert {
                        message = errorData.message
                        positiveButton(R.string.text_i_konw) {
                            fragment.mPno = ""
                        }
                    }.show()
                }
                else -> {
                    Toast.makeText(fragment.requireActivity(), e.errorResponse.message, Toast.LENGTH_LONG).show()
                }
            }
        } finally {
            loading.dismiss()
            fragment.isShowing = false
            fragment.mPno = ""
        }
    }
}
