/*
 * Checks an order code against the server and routes the pickup flow by the parcel it returns.
 * toCheckCodeId builds a ParcelService client and sends the trimmed, URL-encoded code along with
 * client and task data read from the hosting PickupActivity. It then hands the parcel to the
 * fragment to pick a task, show a weighing dialog, show a toast or create a T3 task. A
 * FlashErrorResponse becomes a toast or a confirm dialog, and the finally block resets isShowing
 * and the loading dialog on every exit.
 */
package com.velmebex.express.bigbar

import android.widget.Toast
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.call.FlashErrorResponse
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.courier.R
import com.velmebex.express.parcel.ParcelService
import com.velmebex.express.pickup.PickupActivity
import com.velmebex.widget.dialog.HintDialog
import com.velmebex.widget.dialog.LoadingDialog
import retrofit2.Retrofit
import java.net.URLEncoder

suspend fun toCheckCodeId(
    fragment: BaseQuickFragment,
    orderId: String,
    isFromScanner: Boolean,
    loadingDialog: LoadingDialog
) {
    // A new Retrofit instance is built on each call, so the base URL comes from fetchCallUrl at
    // that moment.
    try {
        Retrofit.Builder()
            .client(OKHttpWrapper.getClientInstance())
            .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
            .baseUrl(fetchCallUrl())
            .build()
            .create(ParcelService::class.java)
            .checkBarCode(
                URLEncoder.encode(orderId.trim()),
                (fragment._mActivity as? PickupActivity)?.mQuickPickupDetail?.profile_info?.client_id,
                isFromScanner,
                (fragment._mActivity as? PickupActivity)?.mPickTaskDetail?.special_customer_type,
                // a task id of -1 is sent as no task
                if ((fragment._mActivity as? PickupActivity)?.mPickTaskDetail?.id == -1) null
                else (fragment._mActivity as? PickupActivity)?.mPickTaskDetail?.id?.toLong()
            ).awaitFlashResponse(false, true)?.let { data ->
                val parcel = data.data
                // Category 2 parcels with no attached task (id -1) are routed here, and the return
                // keeps them out of the weighing checks below.
                if (parcel.pickup_category == 2 && (fragment._mActivity as? PickupActivity)?.mPickTaskDetail?.id == -1) {
                    (fragment._mActivity as? PickupActivity)?.mPickTaskDetail?.special_customer_type?.let {
                        // Special customer info is loaded only when the task has a
                        // special_customer_type.
                        fragment.getSpecialCustomerInfo(data)
                    }
                    val taskSetDtoList = fragment.toTaskCheck(parcel)
                    if (!taskSetDtoList.isNullOrEmpty()) {
                        // This passes false and 2, where the other branch passes the weighing
                        // recommendation and 3.
                        fragment.selectTask(taskSetDtoList,false, orderId, parcel,2)
                    } else {
                        fragment.dealWithTaskDetail(parcel, orderId)
                    }
                    return
                } else {
                    // In this branch special customer info is loaded only when the quick pickup
                    // has no profile_info.
                    if ((fragment._mActivity as? PickupActivity)?.mQuickPickupDetail?.profile_info == null) {
                        (fragment._mActivity as? PickupActivity)?.mPickTaskDetail?.special_customer_type?.let {
                            fragment.getSpecialCustomerInfo(data)
                        }
                    }

                    // special customers of type 1 or 2 are recommended to be weighed on site
                    val taskSetDtoList = fragment.toTaskCheck(parcel)
                    if (!taskSetDtoList.isNullOrEmpty()) {
                        val specialCustomerType =
                            (fragment._mActivity as? PickupActivity)?.mPickTaskDetail?.special_customer_type
                        // For example, special_customer_type 2 passes true, while 3 or null passes
                        // false.
                        fragment.selectTask(
                            taskSetDtoList,
                            specialCustomerType != null && specialCustomerType in 1..2,
                            orderId,
                            parcel,
                            3
                        )
                        return
                    }

                    val infoTMP = (fragment._mActivity as? PickupActivity)?.mQuickPickupDetail?.profile_info

                    // if parcel_weighing_category is null then check the weight of parcel
                    infoTMP?.let {
                        // Weight checks run only when the profile enables weighed shipping;
                        // otherwise control falls through to the createT3Task call below.
                        if (it.weighed_shipping_enabled) {
                            val category =
                                (fragment._mActivity as? PickupActivity)?.mQuickPickupDetail?.parcel_weighing_category
                            // With no weighing category, a known weight asks the user to confirm
                            // and an unknown weight goes straight to a T3 task; category 3 without
                            // a weight is turned away with a toast.
                            if (category == null && parcel.weight != null) {
                                //  confirm the Waybill and weight
                                val dialog = HintDialog(fragment._mActivity)
                                // The listener keeps the response, fragment and order id, so the
                                // chosen button can carry on the flow after this function has
                                // returned.
                                dialog.setListener(CheckCodeDialogClickListener(data, fragment, orderId))
                                dialog.setMessage(fragment.getString(R.string.please_confirm_weight_sight))
                                dialog.setButtonMessage(
                                    fragment.getString(R.string.on_site_weight),
                                    fragment.getString(R.string.not_weight)
                                )
                                dialog.show()
                                return
                            } else if (category == null && parcel.weight == null) {
                                fragment.createT3Task(parcel, orderId)
                                return
                            } else if (category == 3 && parcel.weight == null) {
                                Toast.makeText(
                                    fragment.requireActivity(),
                                    fragment.getString(R.string.this_parcel_dont_support_the_method),
                                    Toast.LENGTH_SHORT
                                ).show()
                                return
                            }
                        }
                    }
                    // Reached when no earlier branch returned, such as when weighed shipping is
                    // off or the category is 1; only category 3 adds the extra argument.
                    if ((fragment._mActivity as? PickupActivity)?.mQuickPickupDetail?.parcel_weighing_category != 3) {
                        fragment.createT3Task(parcel, orderId)
                    } else {
                        fragment.createT3Task(parcel, orderId, 3)
                    }
                }
            }
    }catch (e :FlashErrorResponse){
        // Code 190001 shows the server message in a confirm dialog, and any other code shows it as
        // a short toast.
        if (e.errorResponse.code != 190001) {
            Toast.makeText(fragment.requireActivity(), e.errorResponse.message, Toast.LENGTH_SHORT)
                .show()
        }else{
            fragment.showConfirmDialog(e.errorResponse.message)
        }
    }finally {
        // This runs after success, an early return or an error alike, so the loading dialog never
        // stays open once the check ends.
        fragment.isShowing = false
        loadingDialog.dismiss()
    }
}
