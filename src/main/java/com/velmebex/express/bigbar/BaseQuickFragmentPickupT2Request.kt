/*
 * Submits a scanned T2 pickup with the customer and parcel measurements, then opens the detail
 * screen for the created pickup or reacts to the server's error code. On success it writes into
 * the activity's pickup task detail before that detail is packed into the new screen's arguments.
 * An overweight error lets the user confirm and resubmit through pickupT2; other errors show an
 * alert or a toast.
 */
package com.velmebex.express.bigbar

import android.os.Bundle
import android.widget.Toast
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.ResponseData
import com.velmebex.core.net.call.FlashErrorResponse
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.courier.R
import com.velmebex.express.parcel.ParcelService
import com.velmebex.express.parcel.data.OverWeightData
import com.velmebex.express.parcel.data.T2ScannerBody
import com.velmebex.express.pickup.PickupActivity
import com.velmebex.express.pickup.type2.KAPickDetailFragment
import com.velmebex.express.task.data.PickupReturnData
import com.velmebex.express.task.data.UserProfile
import com.velmebex.express.task.data.WeightData
import org.jetbrains.anko.alert
import org.jetbrains.anko.internals.AnkoInternals
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * customerInfo and weightData are dereferenced with !!, so a null for either throws a
 * NullPointerException, which the FlashErrorResponse catch does not handle.
 */
internal suspend fun BaseQuickFragment.pickupT2Request(customerInfo: UserProfile?, weightData: WeightData?, mPno:String, skippingTips: List<Int>?) {
    try {
        val service = Retrofit.Builder().client(OKHttpWrapper.getClientInstance()).addConverterFactory(GsonConverterFactory.create()).baseUrl(fetchCallUrl()).build().create(ParcelService::class.java)
        // The overweight type token is passed as the parse type, and the 101855 and 101856
        // branches rely on it when they cast the error body to ResponseData<OverWeightData?>.
        val response = service.createT2(T2ScannerBody(customerInfo!!.client_id, customerInfo.customer_type_category!!, weightData!!.height, weightData.length, mPno, weightData.weight, weightData.width,
                skipping_tips = skippingTips)).awaitFlashResponse(throwOnUnhandled = true, type = OverWeightResponseType().type)
                as ResponseData<PickupReturnData>?
        val returnData = response?.data
        // A null response or null data ends the call with no screen change and no message.
        if (returnData != null) {
            (_mActivity as? PickupActivity)?.mPickTaskDetail?.start_enabled = true
            (_mActivity as? PickupActivity)?.mPickTaskDetail?.id = returnData.ticket_pickup_id
            (_mActivity as? PickupActivity)?.mPickTaskDetail?.pickup_category = 2
            val bundle = Bundle()
            bundle.putString("task_id", returnData.ticket_pickup_id.toString())
            bundle.putSerializable("pickTaskDetail", (_mActivity as? PickupActivity)?.mPickTaskDetail)
            bundle.putSerializable("scan_pick_up_t2_data", returnData)
            // The new PickupActivity is told which fragment to host by its canonical class name,
            // with the bundle passed as its params.
            val newIntent = AnkoInternals.createIntent(requireActivity(), PickupActivity::class.java, arrayOf<Pair<String, Any?>>(
                    "fragment_class_name" to KAPickDetailFragment::class.java.canonicalName,
                    "params" to bundle))
            startActivityForResult(newIntent, 12)
            _mActivity.finish()
        }
    } catch (throwable: FlashErrorResponse) {
        when (throwable.errorResponse.code) {
            101855 -> {
                // 超重对话框
                val data = throwable.errorResponse as ResponseData<OverWeightData?>
                requireActivity().alert {
                    message = data.message

                    positiveButton(getString(com.velmebex.express.update.R.string.confirm)) {
                        // The retry sends the server's exception code as skipping_tips; a null
                        // data, exception_info or code throws here.
                        val skipCode = data.data!!.exception_info!!.code
                        pickupT2(mPno, weightData, customerInfo, listOf(skipCode!!))
                    }
                    negativeButton(getString(com.velmebex.express.update.R.string.cancel)) {}
                }.show()
            }
            // This code only informs the user: the single button closes the alert, and nothing is
            // resent.
            101856 -> {
                val data = throwable.errorResponse as ResponseData<OverWeightData?>
                requireActivity().alert {
                    message = data.message
                    positiveButton(getString(R.string.yes)) { }
                }.show()
            }
            else -> {
                // Any other code shows the server's message as a long toast.
                val message = throwable.errorResponse.message
                Toast.makeText(requireActivity(),message,Toast.LENGTH_LONG).show()
            }
        }
    }
}
