/*
 * Submits a quick-pickup parcel order and folds the server's answer into the shared pickup state
 * held by the hosting PickupActivity. submitOrderId adds the current ticket and approval-record
 * ids to the request body, and quickPickSubmit then sends it through a ParcelService built on the
 * fly. On success, ids, amounts and the new parcel are copied into the activity's detail objects.
 * Error codes lead to toasts or to an authentication screen opened with request code 401, and the
 * loading dialog is dismissed on every exit. initData can preset the weight and item type for some
 * stores and opens a chooser for customers not marked trusted.
 */
package com.velmebex.express.bigbar.courier

import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.ResponseData
import com.velmebex.core.net.call.FlashErrorResponse
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.express.authentication.AuthenticationActivity
import com.velmebex.express.authentication.AuthenticationIdCardFragment
import com.velmebex.express.configuration.data.ConfigItem
import com.velmebex.express.courier.R
import com.velmebex.express.parcel.ParcelService
import com.velmebex.express.parcel.data.OverWeightData
import com.velmebex.express.parcel.data.QuickBody
import com.velmebex.express.pickup.PickupActivity
import com.velmebex.express.task.data.WeightData
import com.velmebex.express.user.UserDataServiceFileImpl
import com.velmebex.express.util.ParcelTextFormatter
import com.velmebex.widget.dialog.LoadingDialog
import com.velmebex.widget.tabview.TabView
import com.google.gson.reflect.TypeToken
import org.jetbrains.anko.intentFor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException

class AddDeviceLabelOrderFragment : DeviceLabelOrderFragment() {

    companion object {
        fun newInstance() = AddDeviceLabelOrderFragment()
    }

    private fun quickPickSubmit(body: QuickBody, loadingDialog: LoadingDialog) {
        // Makes sure a Bundle exists, because requireArguments() below throws when arguments are
        // null.
        arguments = arguments ?: Bundle()
        body.parcel_weighing_category = mWeighCategory

        // The block suspends until the lifecycle is at least CREATED, so the request runs only
        // while the fragment is created.
        lifecycleScope.launchWhenCreated {
            try {
                Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                    .create(ParcelService::class.java)
                    .quickPickCreate(body)
                    .awaitFlashResponse(
                        toastOnError = true,
                        throwOnUnhandled = true,
                        type = object : TypeToken<ResponseData<OverWeightData?>>() {}.type
                    )?.let {
                    // Keeps the server's ticket id in the arguments so it is available after the
                    // submit.
                    requireArguments().putInt("ticketId", it.data.ticket_pickup_id)
                    // Order create
                    (_mActivity as? PickupActivity)?.mQuickPickupDetail?.let { quickPickupDetail ->
                        quickPickupDetail.ticket_pickup_id = it.data.ticket_pickup_id
                        // Index 0 puts the newly created parcel at the front of the collected
                        // list.
                        quickPickupDetail.collected_parcels.add(0, it.data.parcel_info)

                        quickPickupDetail.total_amount = it.data.total_amount
                        quickPickupDetail.deducted_total_amount = it.data.deducted_total_amount
                        quickPickupDetail.receivable_amount = it.data.receivable_amount
                        quickPickupDetail.deductions_amount = it.data.deductions_amount
                        quickPickupDetail.total_weight = it.data.total_weight
                        quickPickupDetail.ticket_pickup_id = it.data.ticket_pickup_id
                        quickPickupDetail.coupon_use_amount = it.data.coupon_use_amount
                        quickPickupDetail.vat_cod_poundage_amount = it.data.vat_cod_poundage_amount
                    }
                    (_mActivity as? PickupActivity)?.mPickTaskDetail?.let { pickTaskDetail ->
                        pickTaskDetail.start_enabled = true
                    }
                    (_mActivity as? PickupActivity)?.mPickTaskDetail?.let { pickTaskDetail ->
                        pickTaskDetail.id = it.data.ticket_pickup_id
                    }
                    (_mActivity as? PickupActivity)?.mPickupDetail?.let { pickupDetail ->
                        pickupDetail.parcel_weighing_category = mWeighCategory
                    }
                    (_mActivity as? PickupActivity)?.mQuickPickupDetail?.let { quickPickupDetail ->
                        quickPickupDetail.parcel_weighing_category = mWeighCategory
                    }
                    (_mActivity as? PickupActivity)?.mPickTaskDetail?.let { pickTaskDetail ->
                        pickTaskDetail.pickup_category = 3
                    }
                    (_mActivity as? PickupActivity)?.mPickGetFinishTask = false
                    // If the view is already gone, the UI step is skipped, but the activity state
                    // above has already been updated.
                    view?.findViewById<TextView>(R.id.quicklyPickSubmit) ?: return@let
                    // A printed_enabled of true passes the mandatory-printing flag on to
                    // notOperationView. False or null removes this fragment at once, and
                    // commitNowAllowingStateLoss lets that removal run even after the state has
                    // been saved.
                    if (it.data.parcel_info.printed_enabled == true)
                        notOperationView(it.data.mandatory_printing_enabled)
                    else {
                        fragmentManager?.beginTransaction()?.remove(this@AddDeviceLabelOrderFragment)?.commitNowAllowingStateLoss()
                    }
                }
            } catch (e: FlashErrorResponse) {
                // Every failure path calls judgeSubmit(false), while initData calls
                // judgeSubmit(true).
                judgeSubmit(false)
                when (e.errorResponse.code) {
                    101855,
                    101856 -> {
                        // The cast is unchecked because generic types are erased at runtime, so
                        // only the message is read here.
                        val response = e.errorResponse as ResponseData<OverWeightData?>
                        Toast.makeText(requireActivity(), response.message, Toast.LENGTH_LONG).show()
                    }
                    // Code 102411 opens authentication with approveState 3, and 102412 opens it
                    // with the default 0.
                    102411 -> {
                        toAuthentication(3)
                    }
                    102412 -> {
                        toAuthentication()
                    }
                    else -> {
                        Toast.makeText(requireActivity(), e.errorResponse.message, Toast.LENGTH_LONG).show()
                    }
                }
            } catch (e: IOException) {
                // Network failures while sending or reading the request arrive here as
                // IOException.
                judgeSubmit(false)
                Toast.makeText(requireActivity(), R.string.network_is_unreachable, Toast.LENGTH_SHORT).show()
            } finally {
                // Runs on success and on both handled errors. Any other exception still dismisses
                // the dialog and then propagates.
                loadingDialog.dismiss()
            }
        }
    }

    /**
     * Builds the authentication parameters from the quick-pickup profile. A missing activity,
     * detail or profile leaves the id and mobile null and sets customerType to 0.
     */
    private fun toAuthentication(status: Int = 0) {
        val param = Bundle()
        param.putInt("approveState", status)
        param.putString("customerId", (_mActivity as? PickupActivity)?.mQuickPickupDetail?.profile_info?.client_id)
        param.putString("mobile", (_mActivity as? PickupActivity)?.mQuickPickupDetail?.profile_info?.major_mobile)
        param.putInt("customerType", if ((_mActivity as? PickupActivity)?.mQuickPickupDetail?.profile_info?.customer_type_category != null) (_mActivity as? PickupActivity)?.mQuickPickupDetail?.profile_info?.customer_type_category!! else 0)
        // The fragment to show is named by its canonical class name under "fragment_class_name",
        // with the bundle under "params". The result returns to this fragment under request code
        // 401.
        val intent = requireActivity().intentFor<AuthenticationActivity>("fragment_class_name" to AuthenticationIdCardFragment::class.java.canonicalName, "params" to param)
        startActivityForResult(intent, 401)
    }

    override fun initData() {
        super.initData()
        // True unless agent_enabled is exactly true, so a null profile or a null flag also counts
        // as having no agent.
        val noAgent = (_mActivity as? PickupActivity)?.mQuickPickupDetail?.profile_info?.agent_enabled != true
        if (noAgent) {
            // Without user info the store id is empty, which matches none of the listed ids.
            val storeId = UserDataServiceFileImpl.instance.getUserInfo()?.store_id ?: ""
            // These stores get a preset weight and item type
            val isAquSpecialStore = storeId == "TH01370201" || storeId == "TH01370202" || storeId == "TH01370203"
            if (isAquSpecialStore) {
                // The same value, 500, is stored in mWeightData and formatted for the weight tab,
                // so the stored data and the displayed text agree.
                mWeightData = WeightData(500, null, null, null)
                requireView().findViewById<TabView>(R.id.chooseWeight).tvMiddle.text = ParcelTextFormatter.getWeightText(500)
                mItemType = ConfigItem(4L, getString(R.string.colthes))
                requireView().findViewById<TabView>(R.id.typeChoose).tvMiddle.text = mItemType?.text
            }
        }
        // Only an explicit false triggers this step; a null customerInfo or a null flag skips it.
        // An empty item type opens the type chooser first, otherwise the weight chooser opens.
        if (customerInfo?.trusted_enabled == false) {
            if (mItemType?.text.isNullOrEmpty())
                requireView().findViewById<TabView>(R.id.typeChoose).performClick()
            else
                requireView().findViewById<TabView>(R.id.chooseWeight).performClick()
        }
        judgeSubmit(true)
    }

    /**
     * Only delegates to the parent.
     */
    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(view, savedInstanceState)
    }

    /**
     * Both ids are passed as they are and may be null when the activity or its details are
     * missing.
     */
    override fun submitOrderId(loadingDialog: LoadingDialog, quickBody: QuickBody) {
        val id = (_mActivity as? PickupActivity)?.mQuickPickupDetail?.ticket_pickup_id
        quickBody.ticket_pickup_id = id
        val pickupApproveRecordId = (_mActivity as? PickupActivity)?.mPickTaskDetail?.pickup_approve_record_id
        quickBody.pickup_approve_record_id = pickupApproveRecordId
        quickPickSubmit(quickBody, loadingDialog)
    }
}
