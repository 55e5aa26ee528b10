/*
 * Fills in the pickup form for one uncollected parcel of a pickup task and either confirms its
 * pickup or cancels its order. The parcel is picked by the "fillPosition" argument from
 * PickupActivity's shared mPickupDetail, and initData copies its fields into the base form's rate
 * parameters, addresses and widgets. Submitting sends pickupConfirm, and on success
 * applyPickupResult moves the parcel into the collected list and copies the returned totals. The
 * title bar's right button asks for confirmation, then cancels the order, and clearWeight drops
 * the parcel and locks the form. Both outcomes remove the list entry at position, so that index
 * must still point at this parcel when they run.
 */
package com.velmebex.express.pickup.fill

import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.call.FlashErrorResponse
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.configuration.data.ConfigItem
import com.velmebex.express.courier.R
import com.velmebex.express.freight.InsuranceLayout
import com.velmebex.express.insurance.SpeedLayout
import com.velmebex.express.pickup.PickupActivity
import com.velmebex.express.task.TaskService
import com.velmebex.express.task.data.AddressData
import com.velmebex.express.task.data.PickupBody
import com.velmebex.express.task.data.PickupReturnData
import com.velmebex.express.task.data.SUB_CHANNEL_EMS
import com.velmebex.express.task.data.UnPickupParcel
import com.velmebex.express.task.data.WeightData
import com.velmebex.express.user.UserDataServiceFileImpl
import com.velmebex.express.util.ParcelTextFormatter
import com.velmebex.express.courier.R.id as ViewIds
import com.velmebex.widget.contacts.ContactsView
import com.velmebex.widget.dialog.HintDialog
import com.velmebex.widget.dialog.LoadingDialog
import com.velmebex.widget.input.ClearImageEditText
import com.velmebex.widget.tabview.TabView
import com.velmebex.widget.titlebar.TitleBar
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Task-specific form built on BaseFillFragment, whose fields (mRateParams, addresses, mWeightData,
 * pageStatus and so on) it fills and reads.
 */
class TaskFillFragment : BaseFillFragment() {
    /**
     * Set at the end of initData, and only when the activity has a pickup detail; the cancel
     * request reads it with !!.
     */
    private var unpickData: UnPickupParcel? = null
    /**
     * Copied into parcel_note of every pickup confirm request.
     */
    var parcelNote: String? = null
    // views looked up once, cleared when the view is destroyed
    private var viewCache: HashMap<Int, View?>? = null
    /**
     * Index into not_collected_parcels; it stays -1 until initData reads it from the arguments.
     */
    var position: Int = -1

    // returns the cached view for the id, or null while the fragment has no view
    private fun <T : View> findCachedView(id: Int): T? {
        // The map is created lazily, so lookups still work after onDestroyView has cleared it.
        val cache = viewCache ?: HashMap<Int, View?>().also { viewCache = it }
        var view = cache[id]
        if (view == null) {
            // Without a root view nothing is cached, so a later call retries the lookup.
            val root = getView() ?: return null
            view = root.findViewById<View>(id)
            // A missing id is stored as null, which the null check treats as uncached, so it is
            // looked up again next time.
            cache[id] = view
        }
        // The cast is unchecked, so asking for the wrong view type fails only where the result is
        // used.
        @Suppress("UNCHECKED_CAST")
        return view as T?
    }

    //after the order is cancelled, drop the parcel from the task and lock the form
    private fun clearWeight() {
        (_mActivity as? PickupActivity)?.mPickupDetail?.let {
            // Removing the entry and decrementing the counter together keep
            // not_collected_parcel_number equal to the list size.
            it.not_collected_parcels.removeAt(position)
            it.not_collected_parcel_number--
        }
        (_mActivity as? PickupActivity)?.mPickTaskDetail?.let {
            it.start_enabled = true
        }
        // Each !! below requires the fragment's view to exist when the cancel response arrives.
        findCachedView<ImageView>(ViewIds.cancelFlag)!!.visibility = View.VISIBLE
        findCachedView<TitleBar>(ViewIds.fill_title)!!.tvRight.visibility = View.GONE
        findCachedView<View>(ViewIds.operate)!!.visibility = View.GONE
        findCachedView<TextView>(ViewIds.submit)!!.visibility = View.GONE
        findCachedView<ContactsView>(ViewIds.send_address)!!.isEnabled = false
        findCachedView<ContactsView>(ViewIds.collect_address)!!.isEnabled = false
        findCachedView<TabView>(ViewIds.tab_type)!!.isEnabled = false
        findCachedView<TabView>(ViewIds.tab_weight)!!.isEnabled = false
        findCachedView<TabView>(ViewIds.tab_material)!!.isEnabled = false
        // When the COD input row is showing, it is swapped for the tabCOD tab.
        if (findCachedView<LinearLayout>(ViewIds.llCod)!!.visibility == View.VISIBLE) {
            findCachedView<LinearLayout>(ViewIds.llCod)!!.visibility = View.GONE
            findCachedView<TabView>(ViewIds.tabCOD)!!.visibility = View.VISIBLE
        }
        // Removing these click listeners stops insurance from being changed on the cancelled
        // parcel.
        findCachedView<InsuranceLayout>(ViewIds._insurance_layout)!!.setOnClickListener(null)
        findCachedView<CheckBox>(ViewIds.freightInsureCheck)!!.setOnClickListener(null)
    }



    private fun continueSubmit() {
        // The loading dialog cannot be cancelled, which blocks input until the cancel request
        // returns.
        val loading = LoadingDialog(_mActivity)
        loading.setCancelable(false)
        loading.show()
        // launchWhenCreated suspends the block whenever the lifecycle falls below CREATED.
        lifecycleScope.launchWhenCreated {
            // A new Retrofit service is built for each request, using the shared OkHttp client and
            // the base URL from fetchCallUrl().
            val body = Retrofit.Builder().client(OKHttpWrapper.getClientInstance()).addConverterFactory(GsonConverterFactory.create()).baseUrl(fetchCallUrl()).build().create<TaskService>(TaskService::class.java)
                    .cancelOrder(unpickData!!.user_order_id).awaitFlashResponse()
            loading.dismiss()
            // Only code 1 counts as success; any other code just closes the dialog and leaves the
            // form editable.
            if (body?.code == 1) {
                clearWeight()
            }

        }
    }

    override fun initData() {
        super.initData()
        // The argument must be present, and it must index an existing uncollected parcel or the
        // lookup below throws.
        position = arguments!!.getInt("fillPosition")
        (_mActivity as? PickupActivity)?.mPickupDetail?.let {
            val parcel = it.not_collected_parcels[position]
            //create rateParams
            mRateParams.insured = parcel.insured
            mRateParams.insureDeclareValue = parcel.insure_declare_value
            mRateParams.srcCountryCode = parcel.src_country_code
            mRateParams.srcProvinceCode = parcel.src_province_code
            mRateParams.srcCityCode = parcel.src_city_code
            mRateParams.srcPostalCode = parcel.src_postal_code
            mRateParams.dstCountryCode = parcel.dst_country_code
            mRateParams.dstProvinceCode = parcel.dst_province_code
            mRateParams.dstCityCode = parcel.dst_city_code
            mRateParams.dstPostalCode = parcel.dst_postal_code
            mRateParams.codEnabled = parcel.cod_enabled
            mRateParams.codAmount = parcel.cod_amount
            //init deliver and receiver data
            mReceiverAddressData = AddressData(parcel.dst_name, parcel.dst_phone,
                    parcel.dst_home_phone, "TH", parcel.dst_province_code, parcel.dst_province_name,
                    parcel.dst_city_code, parcel.dst_city_name, parcel.dst_district_code, parcel.dst_district_name, parcel.dst_detail_address, parcel.dst_postal_code)

            mDeliverAddressData = AddressData(parcel.src_name, parcel.src_phone,
                    null, "TH", parcel.src_province_code, parcel.src_province_name,
                    parcel.src_city_code, parcel.src_city_name, parcel.src_district_code, parcel.src_district_name, parcel.src_detail_address, parcel.src_postal_code)

            mInsureValue = parcel.insure_declare_value
            mTypeData = ConfigItem(parcel.article_category.toLong(), parcel.article_category_text)
            findCachedView<ContactsView>(ViewIds.send_address)!!.updateViews(mDeliverAddressData!!.name, mDeliverAddressData!!.phone, mDeliverAddressData!!.detail_address,
                    ParcelTextFormatter.getStandThreeAddress(mDeliverAddressData!!.province_name, mDeliverAddressData!!.city_name, mDeliverAddressData!!.district_name))
            // When a second phone exists, both are shown joined by a comma, e.g. "081" and "082"
            // become "081,082".
            findCachedView<ContactsView>(ViewIds.collect_address)!!.updateViews(mReceiverAddressData!!.name, if (mReceiverAddressData!!.phone2.isNullOrEmpty()) mReceiverAddressData!!.phone else mReceiverAddressData!!.phone + "," + mReceiverAddressData!!.phone2, mReceiverAddressData!!.detail_address,
                    ParcelTextFormatter.getStandThreeAddress(mReceiverAddressData!!.province_name, mReceiverAddressData!!.city_name, mReceiverAddressData!!.district_name))
            findCachedView<TabView>(ViewIds.tab_type)!!.tvMiddle.text = mTypeData!!.text.toString()
            //display origin COD
            if (parcel.cod_enabled && parcel.cod_amount > 0) {
                // cod_amount is in hundredths, so 2500 shows as "25" and 2550 shows as "25.5".
                val valueInput = parcel.cod_amount
                findCachedView<ClearImageEditText>(ViewIds.codInput)!!.setText(if (valueInput % 100 == 0) (valueInput / 100).toString() else (valueInput / 100.toFloat()).toString())
            }
            // sub channel 15: same province policy with the EMS price rule
            if (parcel.sub_channel_category == SUB_CHANNEL_EMS) {
                // EMS parcels use the same-province policy and the user's Thailand EMS price rule
                // in place of the base rule.
                mRateParams.sameProvincePolicy = 1
                mPriceRule = UserDataServiceFileImpl.instance.userInfo!!.price_rule_case.thailand_ems_price_rule
            }
            //freight insure
            findCachedView<CheckBox>(ViewIds.freightInsureCheck)!!.isChecked = parcel.freight_insure_enabled
            (_mActivity as? PickupActivity)?.mPickupDetail?.profile_info?.let { profile ->
                if (profile.trusted_enabled) {
                    //consider trusted_enable
                    mWeightData = WeightData(parcel.weight, parcel.height, parcel.width, parcel.length)
                    // Weight and size are prefilled only for profiles with trusted_enabled;
                    // weightChange() then runs the base class reaction to the new weight.
                    findCachedView<TabView>(ViewIds.tab_weight)!!.tvMiddle.text = ParcelTextFormatter.getWeightAndSizeOneLine(mWeightData)
                    weightChange()
                }
            }
            // A null insure_amount is passed as 0, while the rate and category go through as read
            // from the profile and may be null.
            findCachedView<InsuranceLayout>(ViewIds._insurance_layout)!!
                    .setParam(parcel.insure_amount ?: 0, parcel.insure_declare_value, (_mActivity as? PickupActivity)?.mPickupDetail?.profile_info?.insure_rate, (_mActivity as? PickupActivity)?.mPickupDetail?.profile_info?.insure_category)
            // The speed option is checked for every express_category other than 1.
            findCachedView<SpeedLayout>(ViewIds._speed_layout)!!.setCheck((parcel.express_category != 1))

            // Assigned last, after every widget has been filled from the same parcel.
            unpickData = parcel
        }

    }


    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(view, savedInstanceState)
        // Only this task form shows the right title button; clearWeight and applyPickupResult hide
        // it again.
        findCachedView<TitleBar>(ViewIds.fill_title)!!.tvRight.visibility = View.VISIBLE
        findCachedView<TitleBar>(ViewIds.fill_title)!!.tvRight.setOnClickListener {
            val dialog = HintDialog(_mActivity)
            dialog.setMessage(resources.getString(R.string.confirmDeleteParcel))
            dialog.setListener(object : HintDialog.ButtonClickListener {
                // The left button confirms the deletion and sends the cancel request; the right
                // button does nothing.
                override fun leftClick() {
                    //network request,cancel Order
                    continueSubmit()//cancel order
                }

                override fun rightClick() {

                }
            })
            dialog.show()

        }
    }

    override fun startNewFill() {
        super.startNewFill()
        // After super's handling, this fragment is replaced by TaskNewFillFragment through
        // startWithPop.
        startWithPop(TaskNewFillFragment())
    }

    override fun submitOrder(loading: LoadingDialog, submitBody: PickupBody) {
        // The base class prepares the common body first; the fields set below add or override
        // task-specific values.
        super.submitOrder(loading, submitBody)
        submitBody.user_order_id = unpickData?.user_order_id
        submitBody.call_duration = callDuration
        submitBody.parcel_note = parcelNote
        submitBody.insured = findCachedView<InsuranceLayout>(ViewIds._insurance_layout)!!.getIsEnable()
        submitBody.insure_declare_value = findCachedView<InsuranceLayout>(ViewIds._insurance_layout)!!.getDeclaredValue()
        // This requires the activity to be a PickupActivity with a loaded task detail, or the !!
        // throws.
        submitBody.pickup_approve_record_id = (_mActivity as? PickupActivity)?.mPickTaskDetail!!.pickup_approve_record_id
        lifecycleScope.launchWhenCreated {
            try {
                val body = Retrofit.Builder().client(OKHttpWrapper.getClientInstance())
                        .addConverterFactory(GsonConverterFactory.create()).baseUrl(fetchCallUrl()).build().create<TaskService>(TaskService::class.java)
                        .pickupConfirm((_mActivity as? PickupActivity)?.mPickTaskDetail!!.id, submitBody).awaitFlashResponse()
                // Success needs code 1 and non-null data; any other response shows no message and
                // only runs the finally block.
                if (body != null && body.code == 1) {//success
                    body.data?.let {
                        applyPickupResult(it)
                        //pickup succeeded
                        Toast.makeText(requireActivity(), R.string.hint_success_pickup, Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (response: FlashErrorResponse) {
                // Error 102412 calls toAuthentication() with no argument, 102411 calls
                // toAuthentication(3), and any other code shows the server message.
                if (response.errorResponse.code == 102412) {
                    toAuthentication()
                } else if (response.errorResponse.code == 102411) {
                    toAuthentication(3)
                } else {
                    Toast.makeText(requireActivity(), response.errorResponse.message, Toast.LENGTH_LONG).show()
                }
            } finally {
                // This runs on every outcome, so the dialog always closes and the submit button is
                // re-enabled.
                if (loading.isShowing) {
                    loading.dismiss()
                }
                findCachedView<TextView>(ViewIds.submit)!!.isEnabled = true
            }


        }

    }

    private fun applyPickupResult(data: PickupReturnData) {
        // The form switches to status 1 before the returned price and parcel are applied;
        // pageStatusChange runs again after mParcelData is set.
        pageStatus = 1
        pageStatusChange()
        // The price display is refreshed from the parcel info returned by the server.
        changePrice(data.parcel_info)
        if (!isInsured) findCachedView<TabView>(ViewIds.tab_insure)!!.tvMiddle.text = resources.getString(R.string.hint_no_insure)
        if (mMaterialData == null) findCachedView<TabView>(ViewIds.tab_material)!!.tvMiddle.text = resources.getString(R.string.hint_no_matical)
        mParcelData = data.parcel_info
        findCachedView<TitleBar>(ViewIds.fill_title)!!.tvRight.visibility = View.GONE
        pageStatusChange()
        findCachedView<SpeedLayout>(ViewIds._speed_layout)!!.setSpeedDetail(mParcelData!!.express_category)
        (_mActivity as? PickupActivity)?.mPickupDetail?.let {
            // The task totals are replaced with the server's values rather than being recomputed
            // locally.
            it.total_amount = data.total_amount
            it.total_weight = data.total_weight
            it.deducted_total_amount = data.deducted_total_amount
            it.receivable_amount = data.receivable_amount
            it.deductions_amount = data.deductions_amount
            it.coupon_use_amount = data.coupon_use_amount
            // The parcel moves from index position in the uncollected list to the front of the
            // collected list, and both counters follow.
            it.not_collected_parcels.removeAt(position)
            it.collected_parcels.add(0, data.parcel_info)
            it.vat_cod_poundage_amount = data.vat_cod_poundage_amount
            it.not_collected_parcel_number--
            it.collected_parcel_number++
        }
        (_mActivity as? PickupActivity)?.mPickTaskDetail?.let {
            it.start_enabled = true
        }
        //insure remove after pickup
        if (data.parcel_info.freight_insure_enabled) {
            findCachedView<CheckBox>(ViewIds.freightInsureCheck)!!.visibility = View.GONE
            findCachedView<TextView>(ViewIds.freightInsureHint)!!.text = getString(R.string.freightInsure)
        } else {
            findCachedView<LinearLayout>(ViewIds.freightInsureView)!!.visibility = View.GONE
        }
        //save ticket_pickup_id
        savePromoteState(data.ticket_pickup_id)

    }

    override fun insurePrompt(): Boolean {
        // Always false, which switches off the base class's insurance prompt for this form.
        return false
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the cache keeps views from the destroyed hierarchy from being returned once a
        // new view is created.
        viewCache?.clear()
    }

}
