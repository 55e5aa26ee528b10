/*
 * Handles the pickup fill form when no pickup task exists yet. It builds the submit body from the
 * hosting PickupActivity and the insurance widget, then sends it to the no-task pickup endpoint.
 * On success it switches the form into its result state. The response is copied into the
 * activity's pickup detail and task detail, including the new pickup id. Server error codes lead
 * to a re-login, a re-enabled submit button, an authentication step or a toast. Network failures
 * show a toast, and the loading dialog is dismissed in every outcome.
 */
package com.velmebex.express.bigbar

import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.call.FlashErrorResponse
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.configuration.ConfigurationReader
import com.velmebex.express.courier.R
import com.velmebex.express.freight.InsuranceLayout
import com.velmebex.express.insurance.SpeedLayout
import com.velmebex.express.login.Login
import com.velmebex.express.parcel.ParcelService
import com.velmebex.express.parcel.data.FillNoIdReturn
import com.velmebex.express.pickup.PickupActivity
import com.velmebex.express.pickup.fill.BaseFillFragment
import com.velmebex.express.task.data.PickupBody
import com.velmebex.ids.R as ViewIds
import com.velmebex.widget.dialog.LoadingDialog
import com.velmebex.widget.tabview.TabView
import com.velmebex.widget.titlebar.TitleBar

import java.io.IOException

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class NoTaskFillFragment : BaseFillFragment() {

    /**
     * Runs only after a successful submit. It fills in the price and tab hints, hides the title
     * bar's right view and writes the response into the host activity's objects before refreshing
     * the page state.
     */
    private fun showFillResult(data: FillNoIdReturn) {
        pageStatus = 1
        changePrice(data.parcel_info)
        if(!isInsured) {
            requireView().findViewById<TabView>(ViewIds.id.tab_insure).tvMiddle.text = resources.getString(R.string.hint_no_insure)
        }
        if (mMaterialData == null) {
            requireView().findViewById<TabView>(ViewIds.id.tab_material).tvMiddle.text = resources.getString(R.string.hint_no_matical)
        }
        mParcelData = data.parcel_info
        requireView().findViewById<TitleBar>(ViewIds.id.fill_title).tvRight.visibility = View.GONE
        pageStatusChange()
        (_mActivity as? PickupActivity)?.mPickupDetail?.run {
            total_amount = data.total_amount
            total_weight = data.total_weight
            deducted_total_amount = data.deducted_total_amount
            receivable_amount = data.receivable_amount
            deductions_amount = data.deductions_amount
            coupon_use_amount = data.coupon_use_amount
            // The new parcel is inserted at index 0 so it leads the list, and the collected count
            // is set to 1 for this parcel.
            collected_parcels.add(0, data.parcel_info)
            collected_parcel_number = 1
            vat_cod_poundage_amount = data.vat_cod_poundage_amount
        }
        (_mActivity as? PickupActivity)?.mPickTaskDetail?.run {
            start_enabled = true
        }
        // A source name already on the task is kept. Only a null or empty name is filled from the
        // parcel.
        if ((_mActivity as? PickupActivity)?.mPickTaskDetail?.src_name.isNullOrEmpty()) {
            (_mActivity as? PickupActivity)?.mPickTaskDetail?.src_name = data.parcel_info.src_name
        }
        (_mActivity as? PickupActivity)?.mPickTaskDetail?.id = data.ticket_pickup_id
        (_mActivity as? PickupActivity)?.mPickupDetail?.id = data.ticket_pickup_id
        // With freight insurance enabled, only the checkbox is hidden and the hint text is set.
        // Otherwise the whole freight-insurance row is hidden.
        if (data.parcel_info.freight_insure_enabled) {
            requireView().findViewById<CheckBox>(ViewIds.id.freightInsureCheck).visibility = View.GONE
            requireView().findViewById<TextView>(ViewIds.id.freightInsureHint).text = getString(R.string.freightInsure)
        } else
            requireView().findViewById<LinearLayout>(ViewIds.id.freightInsureView).visibility = View.GONE

        requireView().findViewById<SpeedLayout>(ViewIds.id._speed_layout).setCheck(data.parcel_info.express_category)

        // Runs last, after all fields above carry the new pickup id.
        savePromoteState(data.ticket_pickup_id)
    }

    /**
     * This method must dismiss the given loading dialog, which the finally block does on success,
     * server error, network error and a null result.
     */
    override fun submitOrder(loading: LoadingDialog, submitBody: PickupBody) {
        submitBody.client_id = (_mActivity as? PickupActivity)?.mPickupDetail?.profile_info?.client_id
        submitBody.customer_type_category = (_mActivity as? PickupActivity)?.mPickupDetail?.profile_info?.customer_type_category
        submitBody.insured = requireView().findViewById<InsuranceLayout>(ViewIds.id._insurance_layout).getIsEnable()
        submitBody.insure_declare_value = requireView().findViewById<InsuranceLayout>(ViewIds.id._insurance_layout).getDeclaredValue()
        // The !! throws before any request is sent if the host is not a PickupActivity or has no
        // task detail.
        submitBody.pickup_approve_record_id = (_mActivity as? PickupActivity)?.mPickTaskDetail!!.pickup_approve_record_id
        // launchWhenCreated ties the coroutine to the fragment's lifecycle, so it is cancelled
        // when that lifecycle is destroyed.
        lifecycleScope.launchWhenCreated {
            fun parseErrCode(response: FlashErrorResponse) {
                when (response.errorResponse.code) {
                    100112 -> { // 重新登录
                        Login.instance.reLogin()
                    }
                    101834 -> {
                        // Only this code re-enables the submit button, so the user can try again.
                        // The other codes leave the button as it is.
                        requireView().findViewById<TextView>(ViewIds.id.submit).isEnabled = true
                        Toast.makeText(requireActivity(), response.errorResponse.message, Toast.LENGTH_LONG).show()
                    }
                    102411 -> {
                        toAuthentication(3)
                    }
                    102412 -> {
                        toAuthentication()
                    }
                    else ->
                        Toast.makeText(requireActivity(), response.errorResponse.message, Toast.LENGTH_LONG).show()
                }
            }

            try {
                // A new Retrofit instance is built for each submit, using the OKHttpWrapper client
                // and the base URL from fetchCallUrl.
                Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                    .create(ParcelService::class.java)
                    .noTaskPickup(submitBody)
                    .awaitFlashResponse(false, true, true)?.let {
                        // This runs only for a non-null result. A null result skips the success
                        // toast and leaves the form unchanged.
                        ConfigurationReader.isDirty = true
                        Toast.makeText(requireActivity(), R.string.hint_success_pickup, Toast.LENGTH_SHORT).show()
                        showFillResult(it.data)
                    }

            } catch (response: FlashErrorResponse) {
                // The thrown FlashErrorResponse carries the server's code and message, and
                // parseErrCode dispatches on them.
                parseErrCode(response)
            } catch (e: IOException) {
                // IOException covers network failures, which only show a short toast.
                Toast.makeText(requireActivity(), R.string.network_is_unreachable, Toast.LENGTH_SHORT).show()
            } finally {
                loading.dismiss()
            }
        }
    }
}
