/*
 * Runs the scan-and-collect screen for a customer pickup task, posting each scanned parcel number
 * to the task service and showing the collected parcels in a list. A scan passes through
 * scanResult, which drops repeats and scans made while a request is running. It then either calls
 * pickup with no weight or first fetches the order through toChangeWeight, and from there goes to
 * pickup directly or through a weight dialog. Each successful pickup merges the server's totals
 * into the host PickupActivity's mPickupDetail and prepends the parcel to both the parcels list
 * and the adapter. Weight edits and full refreshes come back through onFragmentResult under
 * request code 403.
 */
package com.velmebex.express.bigbar.courier

import android.app.Activity
import android.database.Cursor
import android.os.Bundle
import android.provider.CallLog
import android.text.TextUtils
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.NetWorkService
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.parcel.data.KaPickupBody
import kotlinx.coroutines.async
import com.velmebex.express.bigbar.ParcelDetailFragment
import com.velmebex.express.bigbar.adapter.BigCustAdpter
import com.velmebex.express.courier.R
import com.velmebex.express.driveout.BaseScanFragment
import com.velmebex.express.input.data.InputData
import com.velmebex.express.parcel.data.ChangeWeightData
import com.velmebex.express.parcel.data.ValidateResData
import com.velmebex.express.pickup.PickupActivity
import com.velmebex.express.task.TaskService
import com.velmebex.express.task.data.ParcelData
import com.velmebex.express.task.data.PickupReturnData
import com.velmebex.express.task.data.UserProfile
import com.velmebex.express.task.data.WeightData
import com.velmebex.express.user.UserDataServiceFileImpl
import com.velmebex.express.weight.REFRESH_PICKUP_LIST
import com.velmebex.express.weight.WeightInputDialog
import com.velmebex.parcel.limit.DefaultParcelLimits
import com.velmebex.pricing.ParcelRateInput
import com.velmebex.widget.dialog.LoadingDialog
import com.velmebex.widget.tabview.TabView
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The parcels list and the adapter rows are kept in the same newest-first order, because list
 * positions and the position returned under request 403 are used as indexes into parcels.
 */
class BigCustPickupFragment : BaseScanFragment() {
    /**
     * Counts parcels with cod_enabled. It goes up by one per collected parcel and is recounted
     * from the full list on refresh.
     */
    internal var codCount = 0
    /**
     * Holds the number most recently sent to pickup and is set before the request runs, so
     * scanResult rejects that number again whether or not the request succeeded.
     */
    internal var mPno = ""
    internal val parcels = ArrayList<ParcelData>()
    /**
     * Sent as parcel_weighing_category. The value 3 makes toChangeWeight use the server's stored
     * weight instead of opening the dialog.
     */
    var weighCategory = 2
    /**
     * True while a pickup request is in flight; scanResult ignores every scan until the finally
     * block in pickup clears it.
     */
    var isShowing = false
    /**
     * Duration of the latest outgoing call to the sender's phone, filled by the loader in
     * onResume. It stays 0 when no such call is found.
     */
    var callDuration:Long = 0
    /**
     * Opens the weight dialog with the server's weight and sizes preset. On dismiss, the entered
     * values go to pickup with an empty skipping_tips list.
     */
    private fun showWeightDialog(pno:String,validate:ValidateResData,profile: UserProfile?,isFromScanner: Boolean) {
        // A null profile leaves out the price parameters and the profile settings; validate.weight
        // must be non-null.
        WeightInputDialog(
            _mActivity,
            object : WeightInputDialog.DismissListener { override fun onDisMiss(weight: Int, length: Int?, width: Int?, height: Int?) {
                // WeightData takes weight, height, width, length, which is not the order the
                // listener receives them in.
                val weightData = WeightData(weight, height, width, length)
                // The dialog can close after the fragment is removed. Returning here keeps pickup
                // from touching a missing activity or view.
                if (!isAdded) {
                    return
                }

                pickup(pno, weightData, skipping_tips = arrayListOf(), isFromScanner = isFromScanner)
            } },
            typeDataId = validate.article_category,
            dialogMode = profile?.weighing_category ?: 0,
            sizeInputChecker = profile ?: DefaultParcelLimits,
            // a weight that must be typed in again is not preset
            weight = if (!(profile?.trusted_enabled ?: true)) null else validate.weight!!,
            heightValue = validate.height, widthValue = validate.width, length = validate.length,
            priceParam = profile?.let { p -> getPriceParam(p,validate) }?.takeIf { it.first != null && it.second != null } as Pair<ParcelRateInput, String>?
        ).also {
            // The profile settings are applied only when a profile is loaded.
            if (profile != null) {
                it.setDiscount(profile.discount_limit_rule)
                it.isSpecialCustomer(profile.diff_store_weight_limit ?: false)
                it.isUseOnlineCalculate(profile.calculate_online_enabled == true)
                it.setClientId(profile.client_id)
            }
        }
    }

    /**
     * Resolves mPriceRule in three steps. It starts from the user's standard rule, then takes the
     * pickup profile's price_rule if that is non-empty, and finally takes the store rule if that
     * is non-empty and use_self_price is not true. Example: profile rule A, store rule B and
     * use_self_price false end with B.
     */
    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(view, savedInstanceState)
        // If the user info or its price_rule_case is null, all three rules start as null.
        mPriceRule = UserDataServiceFileImpl.getInstance().userInfo?.price_rule_case?.standard_price_rule
        storePriceRule = UserDataServiceFileImpl.getInstance().userInfo?.price_rule_case?.store_price_rule
        speedPriceRule = UserDataServiceFileImpl.getInstance().userInfo?.price_rule_case?.store_speed_price_rule
        requireView().findViewById<TabView>(R.id.customer_name).apply {
            tvMiddle.text = (_mActivity as? PickupActivity)?.mPickTaskDetail?.src_name
        }
        requireView().findViewById<ListView>(R.id.lv_pickup).apply {
            // The adapter starts empty; rows arrive only through updateOne and updateAll.
            adapter = BigCustAdpter(_mActivity.applicationContext)
        }
        val price_rule =
            (_mActivity as? PickupActivity)?.mPickupDetail?.profile_info?.price_rule
        if (price_rule != null && price_rule.isNotEmpty()) {
            mPriceRule = price_rule
        }
        if (storePriceRule != null && storePriceRule!!.isNotEmpty() && (_mActivity as? PickupActivity)?.mPickupDetail?.profile_info?.use_self_price != true) {
            mPriceRule = storePriceRule
        }
        initListener()
        // Reports RESULT_OK with an empty bundle to the starting fragment before any parcel is
        // collected.
        setFragmentResult(Activity.RESULT_OK, Bundle())
        // A PickupReturnData passed in under SCAN_PICK_UP_T2_DATA is merged exactly like one
        // returned by pickup.
        val result = arguments?.getSerializable(SCAN_PICK_UP_T2_DATA) as? PickupReturnData
        if (result != null) {
            applyPickupReturn(result)
        }
    }

    /**
     * Mirrors the success branch of pickup but looks views up through the nullable view, so it
     * does nothing to the screen when no view exists.
     */
    private fun applyPickupReturn(data: PickupReturnData?) {
        if (data != null) {
            setFragmentResult(Activity.RESULT_OK, Bundle())
            (_mActivity as? PickupActivity)?.mPickupDetail?.apply {
                // The parcel count is incremented locally, while the totals and amounts are
                // replaced with the server's figures.
                collected_parcel_number += 1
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
            (_mActivity as? PickupActivity)?.mPickTaskDetail?.apply {
                start_enabled = true
            }
            // Prepending keeps parcels in the same order as collected_parcels, which also adds at
            // index 0.
            parcels.add(0, data.parcel_info)

            view?.findViewById<ListView>(R.id.lv_pickup)?.apply {
                (adapter as? BigCustAdpter)?.updateOne(data.parcel_info)
            }
            // Only a COD parcel raises the COD count; the pick count always equals parcels.size.
            if (data.parcel_info.cod_enabled) codCount++
            view?.findViewById<TextView>(R.id.cod_number)?.apply {
                text = "$codCount"
            }
            view?.findViewById<TextView>(R.id.pick_number)?.apply {
                text = "${parcels.size}"
            }
        }
    }

    private fun initListener(){
        requireView().findViewById<ListView>(R.id.lv_pickup).apply {
            setOnItemClickListener(object : AdapterView.OnItemClickListener{
                override fun onItemClick(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // Position indexes parcels directly, which relies on the adapter rows being in
                    // the same order.
                    this@BigCustPickupFragment.start(ParcelDetailFragment().apply {
                        arguments = Bundle().apply {
                            putString("pno",parcels[position].pno)
                            putBoolean("price_realness",true)
                        }
                    })
                }

            })
        }
        // The adapter was set in onViewPrepared before this runs, so the cast finds it and the
        // listener is attached.
        requireView().findViewById<ListView>(R.id.lv_pickup).apply {
            // the row's weight and print taps; a weight change comes back under request code 403
            (adapter as? BigCustAdpter)?.changeWeightListener = BigCustPickupListener(this@BigCustPickupFragment)
        }
    }

    /**
     * Both branches answer request code 403 and are told apart only by the result code.
     */
    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        if (requestCode == 403 && resultCode == Activity.RESULT_OK) {
            if (data == null) return
            // The RESULT_OK bundle must carry position and weightData; changeWeightReturn is
            // optional.
            val position = data.getInt("position")
            val weightData = data.getSerializable("weightData") as WeightData
            val changeWeightReturn = data.getSerializable("changeWeightReturn")
            // When present, the server's recalculated totals replace mPickupDetail's, and
            // collected_parcels is replaced wholesale, while parcels below is only patched at the
            // one position.
            if (changeWeightReturn != null) {
                val changeWeight = changeWeightReturn as ChangeWeightData
                val activity = this._mActivity as? PickupActivity
                val mTaskDetail = activity?.mPickupDetail
                mTaskDetail?.apply {
                    total_amount = changeWeight.pickup_total_amount
                    total_weight = changeWeight.pickup_total_weight
                    deductions_amount = changeWeight.deductions_amount
                    deducted_total_amount = changeWeight.deducted_total_amount
                    receivable_amount = changeWeight.receivable_amount
                    collected_parcels.clear()
                    collected_parcels.addAll(changeWeight.parcel_info_list)
                }
            }
            parcels[position].also {
                it.exhibition_weight = weightData.weight
                // Sizes not entered are stored as 0.
                it.store_height = weightData.height ?: 0
                it.store_width = weightData.width ?: 0
                it.store_length = weightData.length ?: 0
                // The price policy is 2 when a length was entered and 1 otherwise. Example: length
                // 30 gives 2, and a null length is read as 0 and gives 1.
                it.price_policy = if (weightData.length?:0 > 0) 2 else 1
            }
            view?.findViewById<ListView>(R.id.lv_pickup)?.apply {
                (adapter as? BigCustAdpter)?.updateAll(parcels)
            }
        }
        // Reloads the list, the COD count and the pick count from the activity's
        // collected_parcels. Nothing happens when mPickupDetail is null.
        if (requestCode==403&&resultCode == REFRESH_PICKUP_LIST) {
            (_mActivity as? PickupActivity)?.mPickupDetail?.collected_parcels?.let {
                parcels.clear()
                parcels.addAll(it)

                requireView().findViewById<ListView>(R.id.lv_pickup).apply {
                    (adapter as BigCustAdpter).updateAll(it)
                }
                // The COD count is recounted from the whole list rather than incremented.
                codCount = it.filter {
                    it.cod_enabled
                }.size
                requireView().findViewById<TextView>(R.id.cod_number)?.apply {
                    text = "$codCount"
                }
                requireView().findViewById<TextView>(R.id.pick_number)?.apply {
                    text = "${parcels.size}"
                }
            }
        }
    }

    /**
     * Shows a loading dialog that cannot be cancelled, fetches the order's details, and then
     * weighs the parcel or collects it directly. The finally block closes the dialog even when the
     * request throws.
     */
    protected fun toChangeWeight(pno: String,isFromScanner: Boolean) {
        val mLoadingDialog = LoadingDialog(_mActivity)
        mLoadingDialog.setCancelable(false)
        mLoadingDialog.show()
        // launchWhenCreated holds the block until the lifecycle is at least CREATED.
        lifecycleScope.launchWhenCreated {
            try {
                // A new Retrofit instance is built per call on the shared OkHttp client, with the
                // base URL from fetchCallUrl.
                val retrofit = Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()

                val service = retrofit.create(TaskService::class.java)
                val call = service.bitCusGetInfo(pno, isFromScanner)
                // When the response has no data, nothing further happens apart from closing the
                // dialog.
                val data = call.awaitFlashResponse()?.data
                if (data != null) {
                    // This path requires data.weight to be non-null, since it is unwrapped with
                    // !!.
                    if (weighCategory == 3) {
                        pickup(pno, WeightData(data.weight!!, data.height, data.width, data.length), isFromScanner = isFromScanner)
                    } else {
                        val mPickupDetail = (_mActivity as PickupActivity).mPickupDetail
                        showWeightDialog(pno,data,mPickupDetail?.profile_info,isFromScanner)
                    }
                }
            }finally {
                mLoadingDialog.dismiss()
            }



        }
    }
    /**
     * Posts one parcel to the task service, and on success merges the result into the activity's
     * detail and the on-screen list. A null weightData sends every weight and size field as null.
     */
    internal fun pickup(pno: String, weightData: WeightData?, skipping_tips: List<Int>? = emptyList(), isFromScanner: Boolean) {
        val dialog = LoadingDialog(_mActivity)
        dialog.setCancelable(false)
        dialog.show()
        // Set before the coroutine starts, so a second scan arriving right away is already
        // blocked.
        isShowing = true
        mPno = pno
        lifecycleScope.launchWhenCreated {
            try {
                val retrofit = Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                val service = retrofit.create(TaskService::class.java)
                // If the host has no task detail, no request is sent, and the dialog still closes
                // in finally.
                val mPickTaskDetail = (_mActivity as PickupActivity).mPickTaskDetail
                mPickTaskDetail?.let {
                    // The request is made with the parcel number, the task id as a string, the
                    // weight body and the scanner flag.
                    val call = service.bigCusPickup(
                        pno,
                        it.id.toString(),
                        KaPickupBody(weightData?.weight, weightData?.length, weightData?.width, weightData?.height,
                            skipping_tips = skipping_tips, pickup_approve_record_id = it.pickup_approve_record_id,
                            parcel_weighing_category = weighCategory),
                        isFromScanner
                    )
                    // A null result leaves all state untouched apart from mPno, which was set
                    // earlier.
                    val t2Data = call.awaitFlashResponse()?.data
                    if (t2Data != null) {
                        // The order is: report RESULT_OK, update the activity's detail, update the
                        // task's start flag, then update the local list and the counters.
                        setFragmentResult(Activity.RESULT_OK, Bundle())

                        (_mActivity as? PickupActivity)?.mPickupDetail?.apply {
                            collected_parcel_number += 1
                            collected_parcels.add(0,t2Data.parcel_info)
                            total_weight = t2Data.total_weight
                            total_amount = t2Data.total_amount
                            parcel_number = t2Data.parcel_number
                            deducted_total_amount = t2Data.deducted_total_amount
                            coupon_use_amount = t2Data.coupon_use_amount
                            receivable_amount = t2Data.receivable_amount
                            deductions_amount = t2Data.deductions_amount
                            vat_cod_poundage_amount = t2Data.vat_cod_poundage_amount
                        }
                        (_mActivity as? PickupActivity)?.mPickTaskDetail?.apply {
                            start_enabled = true
                        }
                        parcels.add(0, t2Data.parcel_info)

                        requireView().findViewById<ListView>(R.id.lv_pickup).apply {
                            (adapter as? BigCustAdpter)?.updateOne(t2Data.parcel_info)
                        }
                        if (t2Data.parcel_info.cod_enabled) codCount++
                        requireView().findViewById<TextView>(R.id.cod_number)?.apply {
                            text = "$codCount"
                        }
                        requireView().findViewById<TextView>(R.id.pick_number)?.apply {
                            text = "${parcels.size}"
                        }
                    }

                }
            } finally {
                // Cleared on every outcome, so scanning resumes after a failure too.
                isShowing = false
                dialog.dismiss()
            }

        }
    }

    /**
     * Skips the scan while a pickup request is running, and rejects a number that equals mPno or
     * is already in parcels.
     */
    override fun scanResult(orderId: String, isFromScanner: Boolean,inputData: InputData?) {
        if (isShowing) return
        
        if(mPno == orderId || parcels.any { it.pno == orderId })
        {
            Toast.makeText(requireActivity(),R.string.already_pickup,Toast.LENGTH_SHORT).show()
            return
        }

        _mActivity.apply {
            val mPickupDetail = (_mActivity as? PickupActivity)?.mPickupDetail
            // Only an explicit true skips weighing; a null profile or a null flag falls through.
            if (mPickupDetail?.profile_info?.trusted_enabled == true) {
                //重量可信,直接调用揽件接口
                pickup(orderId,null,isFromScanner = isFromScanner)
                return
            }
            // Every other case fetches the order first so it can be weighed or collected with the
            // server's stored weight.
            toChangeWeight(orderId,isFromScanner)
        }

    }

    /**
     * The call-log query runs only when the host is a PickupActivity with a task detail.
     */
    override fun onResume() {
        super.onResume()
        if ((_mActivity as? PickupActivity)?.mPickTaskDetail != null) {
            // Loader id 0 is reused, so later resumes reconnect to the same loader instead of
            // creating a new one.
            loaderManager.initLoader(0, null, object : LoaderManager.LoaderCallbacks<Cursor> {
                override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
                    // Selects outgoing calls to the task's src_phone made within the last 24 hours
                    // (24*60*60*1000 = 86,400,000 ms before now), newest first, limited to one
                    // row.
                    return CursorLoader(
                        _mActivity,
                        CallLog.Calls.CONTENT_URI,
                        arrayOf(
                            CallLog.Calls.NUMBER,
                            CallLog.Calls.DURATION,
                            CallLog.Calls.TYPE
                        ),
                        "${CallLog.Calls.NUMBER} = ? and ${CallLog.Calls.TYPE} = ? and ${CallLog.Calls.DATE} > ?",
                        arrayOf(
                            (_mActivity as? PickupActivity)?.mPickTaskDetail?.src_phone,
                            CallLog.Calls.OUTGOING_TYPE.toString(),
                            "${System.currentTimeMillis() - (24 * 60 * 60 * 1000)}"
                        ),
                        "${CallLog.Calls.DATE} DESC limit 1"
                    )
                }

                // Only the first row is read. An empty cursor leaves callDuration at its previous
                // value.
                override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor) {
                    if (data.moveToFirst()) {
                        val duration =
                            data.getLong(data.getColumnIndex(CallLog.Calls.DURATION))
                        callDuration = duration
                    }
                }

                // No cursor is stored, so there is nothing to release on reset.
                override fun onLoaderReset(loader: Loader<Cursor>) {

                }

            })
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The default rule returned by getPriceParam, resolved in onViewPrepared.
     */
    protected var mPriceRule: String? = null
    /**
     * A non-empty store rule also forces the discount rate to 0 in getPriceParam unless the
     * profile's use_self_price is set.
     */
    private var storePriceRule: String? = null
    private var speedPriceRule: String? = null

    /**
     * Builds the rate input from the customer profile and the validated order, together with the
     * price rule to apply. It returns a pair of nulls when the fragment is detached or not added,
     * and showWeightDialog then passes no price parameters.
     */
    fun  getPriceParam(customerInfo: UserProfile, mValidateResData: ValidateResData): Pair<ParcelRateInput?,String?>{
        if(isDetached || !isAdded)
            return Pair(null,null)
        val mParcelRateInput = ParcelRateInput()
        mParcelRateInput.clientGrade = customerInfo.client_grade

        // Example: store rule non-empty and use_self_price false gives a discount of 0; otherwise
        // the profile's discount_rate is used.
        mParcelRateInput.discountRate = if (storePriceRule != null && storePriceRule!!.isNotEmpty() && !customerInfo.use_self_price ) {0 } else {customerInfo.discount_rate}

        mParcelRateInput.codEnabled = customerInfo.cod_enabled
        mParcelRateInput.codPoundageMinimum = customerInfo.cod_poundage_minimum
        mParcelRateInput.codPoundageRate = customerInfo.cod_poundage_rate
        mParcelRateInput.codSettlementCategory = customerInfo.cod_settlement_category
        mParcelRateInput.codUniformAmount = customerInfo.cod_uniform_amount
        mParcelRateInput.weighingCategory = customerInfo.weighing_category ?: 0
        mParcelRateInput.insureRate = customerInfo.insure_rate
        mParcelRateInput.excludeUpcountryEnabled = customerInfo.exclude_upcountry_enabled
        mParcelRateInput.speedClientGrade = customerInfo.speed_client_grade
        mParcelRateInput.speedDiscountRate = customerInfo.speed_discount_rate
        // A non-empty profile speed rule overwrites the field, a side effect that outlasts this
        // call.
        if (!TextUtils.isEmpty(customerInfo.speed_price_rule)) {
            speedPriceRule = customerInfo.speed_price_rule
        }

        mParcelRateInput.restricted = customerInfo.restricted
        mParcelRateInput.volumeWeightRestrict =  customerInfo.volume_weight_restrict
        mParcelRateInput.weightOrLwhRestrict = customerInfo.weight_or_lwh_restrict
        var price_rule= mPriceRule
        // Category 15 sets sameProvincePolicy to 1 and takes the price rule from the user's
        // thailand_ems_price_rule. The !! throws if the user info is null.
        if (mValidateResData.sub_channel_category == 15) {
            mParcelRateInput.sameProvincePolicy = 1
            price_rule = UserDataServiceFileImpl.getInstance().userInfo!!.price_rule_case.thailand_ems_price_rule
        }

        // A null or non-positive cod_amount turns COD off even when the profile enables it.
        // Example: 0 sets codEnabled to false and leaves codAmount unset.
        val codAmount = mValidateResData.cod_amount
        if(codAmount != null && codAmount > 0)
            mParcelRateInput.codAmount = codAmount
        else
            mParcelRateInput.codEnabled = false

        mParcelRateInput.srcProvinceCode = mValidateResData.src_province_code
        mParcelRateInput.srcCityCode = mValidateResData.src_city_code
        mParcelRateInput.srcDistrictCode = mValidateResData.src_district_code
        mParcelRateInput.srcPostalCode = mValidateResData.src_postal_code

        mParcelRateInput.dstProvinceCode = mValidateResData.dst_province_code
        mParcelRateInput.dstCityCode = mValidateResData.dst_city_code
        mParcelRateInput.dstDistrictCode = mValidateResData.dst_district_code
        mParcelRateInput.dstPostalCode = mValidateResData.dst_postal_code
        return Pair(mParcelRateInput,price_rule)
    }

    override fun getLayoutRes() = R.layout.fragment_big_cust

    /** The customer's profile of the pickup on screen (BigCustPickupTask's overweight retry reads it). */
    fun getProfile() = lifecycleScope.async { (_mActivity as? PickupActivity)?.mPickupDetail?.profile_info }

    /** The key-account order of a number as the server validates it (ticket/ka_order_info). */
    fun getValidateResData(pno: String) = lifecycleScope.async {
        // Uses a service from NetWorkService instead of a locally built Retrofit, and always
        // passes false for the scanner flag.
        NetWorkService.newInstance<TaskService>(null).bitCusGetInfo(pno, false).awaitFlashResponse()?.data
    }

    companion object {
        const val REQUEST_CODE: Int = 121
        /**
         * The argument key read in onViewPrepared for a PickupReturnData that is merged on start.
         */
        const val SCAN_PICK_UP_T2_DATA = "scan_pick_up_t2_data"
    }

}
