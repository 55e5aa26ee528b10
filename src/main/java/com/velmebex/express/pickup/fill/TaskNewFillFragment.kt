/*
 * Submits a new parcel for the current pickup task and, on success, merges the server's result
 * into this page and into the pickup state held by the host PickupActivity. submitOrder completes
 * the body from base-class data and the insurance widget, then calls pickupConfirm with the task
 * id through a freshly built Retrofit service. A successful reply goes through applyPickupResult.
 * Two error codes lead to authentication and other errors show the server message. The host must
 * be a PickupActivity with mPickTaskDetail set.
 */
package com.velmebex.express.pickup.fill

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
import com.velmebex.express.pickup.PickupActivity
import com.velmebex.express.task.TaskService
import com.velmebex.express.task.data.PickupBody
import com.velmebex.express.task.data.PickupReturnData
import com.velmebex.ids.R.id as ViewIds
import com.velmebex.widget.dialog.LoadingDialog
import com.velmebex.widget.tabview.TabView
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class TaskNewFillFragment : BaseFillFragment() {

    override fun startNewFill() {
        super.startNewFill()
        // After the base reset, a fresh instance of this same fragment is passed to startWithPop.
        startWithPop(TaskNewFillFragment())
    }

    override fun submitOrder(
        loading: LoadingDialog,
        submitBody: PickupBody
    ) {
        // The base call runs first, so the fields set below win over any value it wrote to them.
        super.submitOrder(loading, submitBody)
        submitBody.call_duration = callDuration
        submitBody.insured = requireView().findViewById<InsuranceLayout>(ViewIds._insurance_layout).getIsEnable()
        submitBody.insure_declare_value =
            requireView().findViewById<InsuranceLayout>(ViewIds._insurance_layout).declaredValue
        // The non-null assertion throws before any request is sent if the host is not a
        // PickupActivity or has no task detail.
        submitBody.pickup_approve_record_id =
            (_mActivity as? PickupActivity)?.mPickTaskDetail!!.pickup_approve_record_id

        // Tied to the view lifecycle: the coroutine is cancelled when the view is destroyed, so a
        // late reply never touches a dead view.
        viewLifecycleOwner.lifecycleScope.launchWhenCreated {
            try {
                // A new Retrofit instance is built on each submit, using the shared OkHttp client
                // and the base URL from fetchCallUrl.
                val response = Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                    .create(TaskService::class.java)
                    .pickupConfirm((_mActivity as? PickupActivity)?.mPickTaskDetail!!.id, submitBody)
                    .awaitFlashResponse()
                // Only code 1 with non-null data updates the page. Any other code leaves it
                // unchanged, and the finally block enables submit again for another try.
                if (response?.code == 1) {
                    response.data?.let { result ->
                        applyPickupResult(result)
                        pageStatus = 1
                        pageStatusChange()
                        ConfigurationReader.isDirty = true
                        Toast.makeText(requireActivity(), R.string.hint_success_pickup, Toast.LENGTH_SHORT)
                            .show()
                    }
                }
            } catch (error: FlashErrorResponse) {
                // Code 102412 opens authentication with no argument and 102411 passes 3. Any other
                // code shows the server message. Only FlashErrorResponse is caught here, but
                // finally still runs for other exceptions.
                if (error.errorResponse.code == 102412) {
                    toAuthentication()
                } else if (error.errorResponse.code == 102411) {
                    toAuthentication(3)
                } else {
                    val errorMsg: String? = error.errorResponse.message
                    Toast.makeText(
                        requireActivity(),
                        errorMsg,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } finally {
                // Runs on success and on any failure: close the dialog and enable submit again
                // (after a success the page hides it)
                if (loading.isShowing)
                    loading.dismiss()
                view?.findViewById<TextView>(ViewIds.submit)?.isEnabled = true
            }
        }
    }

    /**
     * Updates the price display first, then stores the parcel and refreshes the activity's running
     * totals, so later reads of mParcelData see the new parcel.
     */
    private fun applyPickupResult(result: PickupReturnData) {
        changePrice(result.parcel_info)
        if (result.parcel_info.material_category == null)
            requireView().findViewById<TabView>(ViewIds.tab_material).tvMiddle.text =
                resources.getString(R.string.hint_no_matical)
        mParcelData = result.parcel_info
        (_mActivity as? PickupActivity)?.mPickupDetail?.apply {
            // The newest parcel goes to the front of the list.
            collected_parcels.add(0, result.parcel_info)
            total_amount = result.total_amount
            total_weight = result.total_weight
            // parcel_number is counted up locally by one, while collected_parcel_number is taken
            // as the server reports it.
            parcel_number = parcel_number.plus(1)
            deducted_total_amount = result.deducted_total_amount
            receivable_amount = result.receivable_amount
            deductions_amount = result.deductions_amount
            collected_parcel_number = result.parcel_number
            coupon_use_amount = result.coupon_use_amount
            isUpCountry = result.upcountry
            mUpCountryAmount = result.upcountry_amount
            vat_cod_poundage_amount = result.vat_cod_poundage_amount
        }

        (_mActivity as? PickupActivity)?.mPickTaskDetail?.apply {
            start_enabled = true
        }
        // If freight insurance is enabled, only the checkbox is hidden and the hint text is set.
        // Otherwise the whole freight insurance block is hidden.
        if (result.parcel_info.freight_insure_enabled) {
            requireView().findViewById<CheckBox>(ViewIds.freightInsureCheck).visibility = View.GONE
            requireView().findViewById<TextView>(ViewIds.freightInsureHint).text =
                getString(R.string.freightInsure)
        } else {
            requireView().findViewById<LinearLayout>(ViewIds.freightInsureView).visibility =
                View.GONE
        }
        savePromoteState(result.ticket_pickup_id)
    }
}
