/*
 * Base fragment for a quick pickup scan screen. A scanned or typed parcel number enters through
 * scanResult, which drops repeats and re-entry. toCheckCodeId then shows a blocking loading dialog
 * and hands off to the package-level toCheckCodeId function. The other members are helpers:
 * ParcelService lookups (toTaskCheck, getSpecialCustomerInfo), a task-choice dialog (selectTask),
 * navigation into PickupActivity (pickupClick), label-order fragments (createT3Task), and weight
 * entry followed by pickupT2. Customer profile and task state live on the hosting PickupActivity
 * (mQuickPickupDetail, mPickTaskDetail), not in this fragment. Price rules start from the
 * logged-in user's rule set and are narrowed in onViewPrepared before getPriceParam reads them.
 */
package com.velmebex.express.bigbar

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.velmebex.core.net.NetWorkService
import com.velmebex.core.net.ResponseData
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.bigbar.courier.AddDeviceLabelOrderFragment
import com.velmebex.express.bigbar.courier.AddLabelOrderFragment
import com.velmebex.express.courier.R
import com.velmebex.express.driveout.BaseScanFragment
import com.velmebex.express.input.data.InputData
import com.velmebex.express.parcel.ParcelService
import com.velmebex.express.parcel.data.ValidateResData
import com.velmebex.express.pickup.PickupActivity
import com.velmebex.express.pickup.type1.PickDetailFragment
import com.velmebex.express.pickup.type1.ConvertTaskDetailsFragment
import com.velmebex.express.pickup.type2.KAPickDetailFragment
import com.velmebex.express.pickup.type2.KAPickTaskDetailsFragment
import com.velmebex.express.pickup.type3.QuickPickDetailFragment
import com.velmebex.express.pickup.type3.QuickPickTaskDetailsFragment
import com.velmebex.express.pickup.type4.TypeFourPickDetailFragment
import com.velmebex.express.pickup.type4.PickupTaskDetailFragment
import com.velmebex.express.pickup.type5.TypeFivePickupDetailFragment
import com.velmebex.express.pickup.type5.TypeFiveTaskDetailsFragment
import com.velmebex.express.pickup.type6.T6PickDetailFragment
import com.velmebex.express.pickup.type6.T6TaskDetailFragment
import com.velmebex.express.task.data.PickupData
import com.velmebex.express.task.data.UserProfile
import com.velmebex.express.task.data.WeightData
import com.velmebex.express.user.UserDataServiceFileImpl
import com.velmebex.express.weight.WeightInputDialog
import com.velmebex.parcel.limit.DefaultParcelLimits
import com.velmebex.pricing.ParcelRateInput
import com.velmebex.widget.dialog.HintDialog
import com.velmebex.widget.dialog.LoadingDialog
import kotlinx.android.synthetic.main.fragment_qiuck.*
import org.jetbrains.anko.alert
import org.jetbrains.anko.startActivity

/**
 * Overrides BaseScanFragment's scanResult callback and binds R.layout.fragment_qiuck, whose
 * synthetic views customerName, packCodeID and inputCellPhone are read here.
 */
open class BaseQuickFragment: BaseScanFragment() {
    companion object {
        const val TICKET_ID_KEY = "ticketId"
        const val POSITION_KEY = "position"
        /**
         * createT3Task writes this key and USER_DATA_KEY into the argument bundle it hands to the
         * label-order fragments.
         */
        const val ORDER_ID_KEY = "orderId"
        const val USER_DATA_KEY = "meowUserData"


        const val CODE_1 = 1
        const val CODE_2 = 2
        const val CODE_3 = 3
        const val CODE_4 = 4
        const val CODE_5 = 5
        const val CODE_6 = 6
        const val CODE_7 = 7

    }

    /**
     * Becomes the rule that getPriceParam returns. Example: user rule U, customer price_rule A,
     * store rule S. It ends as S when use_self_price is not true, and as A when it is true.
     */
    private var standardPriceRule: String? = null
    /**
     * Assigned once in init. It is also read in getPriceParam to decide whether the customer's own
     * discount applies.
     */
    private val storePriceRule: String?
    private var storeSpeedPriceRule: String? = null

    /**
     * Runs when the fragment is constructed, so the user info must already be loaded. The !! on
     * getUserInfo() throws NullPointerException if it returns null.
     */
    init {
        standardPriceRule = UserDataServiceFileImpl.getInstance().getUserInfo()!!.price_rule_case.standard_price_rule
        storePriceRule= UserDataServiceFileImpl.getInstance().getUserInfo()!!.price_rule_case.store_price_rule
        storeSpeedPriceRule= UserDataServiceFileImpl.getInstance().getUserInfo()!!.price_rule_case.store_speed_price_rule
    }


    /**
     * Re-entry guard read by scanResult. toCheckCodeId sets it to true, and while it stays true
     * every further scan is ignored.
     */
    internal var isShowing: Boolean = false

    override fun getLayoutRes(): Int {
        return R.layout.fragment_qiuck
    }


    /**
     * Builds the customer label and then settles standardPriceRule. It reads everything through
     * the host cast to PickupActivity, so a different host leaves the label and rules untouched.
     */
    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(view, savedInstanceState)
        if ((_mActivity as? PickupActivity)?.mQuickPickupDetail?.profile_info != null)
            customerName.tvMiddle.text = (_mActivity as? PickupActivity)?.mQuickPickupDetail?.profile_info?.major_mobile +
                " (${getString(R.string.unRegisterUser)})"
        if ((_mActivity as? PickupActivity)?.mQuickPickupDetail?.profile_info != null)
            // This assignment decides the final label text. customer_type_category 2 shows
            // name(client_id), e.g. name N with client_id 42 gives "N(42)". Any other category
            // shows major_mobile(customer_type_category_text).
            customerName.tvMiddle.text = if ((_mActivity as? PickupActivity)?.mQuickPickupDetail?.profile_info?.customer_type_category == 2) {
                (_mActivity as? PickupActivity)?.mQuickPickupDetail?.profile_info?.name + "(" + (_mActivity as? PickupActivity)?.mQuickPickupDetail?.profile_info?.client_id + ")"
            } else {
                (_mActivity as? PickupActivity)?.mQuickPickupDetail?.profile_info?.major_mobile + "(" + (_mActivity as? PickupActivity)?.mQuickPickupDetail?.profile_info?.customer_type_category_text + ")"
            }
        // Sets RESULT_OK with an empty bundle as this fragment's result as soon as the view is
        // prepared, before any scan takes place.
        setFragmentResult(Activity.RESULT_OK, Bundle())
        //多级规则获取
        val price_rule = (_mActivity as? PickupActivity)?.mQuickPickupDetail?.profile_info?.price_rule
        // The customer's own price_rule replaces the user's standard rule only when it is
        // non-empty.
        if (!price_rule.isNullOrEmpty()){
            standardPriceRule = (_mActivity as? PickupActivity)?.mQuickPickupDetail?.profile_info?.price_rule!!
        }
        // This check runs after the customer rule, so a non-empty store rule wins. A
        // use_self_price of null counts the same as false here.
        if (!storePriceRule.isNullOrEmpty() && (_mActivity as? PickupActivity)?.mQuickPickupDetail?.profile_info?.use_self_price != true){
            standardPriceRule = storePriceRule
        }
    }



    /**
     * Chooses the label fragment from data.displayed. Only the device variant receives
     * weighCategory, which defaults to 2.
     */
    internal fun createT3Task(data: ValidateResData, orderId: String, weighCategory: Int = 2) {
        val fragment = if (data.displayed) {
            AddDeviceLabelOrderFragment.newInstance()
                .apply { mWeighCategory = weighCategory }
        } else {
            AddLabelOrderFragment.newInstance()
        }
        // apply returns the same Bundle that arguments returned, so the order id and validate data
        // are written into that bundle before it is handed over. The call throws if this fragment
        // has no arguments.
        fragment.arguments = arguments!!.apply {
            putString(ORDER_ID_KEY, orderId)
            putSerializable(USER_DATA_KEY, data)
        }

        // commitAllowingStateLoss still commits after the activity has saved its state. A null
        // fragmentManager means nothing is shown.
        fragmentManager?.beginTransaction()?.replace(R.id.contentContainer, fragment)?.commitAllowingStateLoss()
    }

    /**
     * Returns the rate input paired with the rule to price with. When the fragment is detached or
     * not added it returns null to null, and showWeightDialog then passes no price parameters.
     */
    private fun getPriceParam(customerInfo: UserProfile?, mValidateResData: ValidateResData?) : Pair<ParcelRateInput?, String?>  {
        if (isDetached || !isAdded) return null to null
        val param = ParcelRateInput()
        if (customerInfo != null) {
            param.clientGrade = customerInfo.client_grade
            // The customer discount applies only when no store rule exists or the customer uses
            // its own price. Otherwise it is 0. Example: store rule S with use_self_price false
            // gives a discount of 0.
            param.discountRate = if (storePriceRule.isNullOrEmpty() || customerInfo.use_self_price)  customerInfo.discount_rate else 0
            param.codEnabled = customerInfo.cod_enabled
            param.codPoundageMinimum = customerInfo.cod_poundage_minimum
            param.codPoundageRate = customerInfo.cod_poundage_rate
            param.codSettlementCategory = customerInfo.cod_settlement_category
            param.codUniformAmount = customerInfo.cod_uniform_amount
            param.weighingCategory = customerInfo.weighing_category ?: 0
            param.insureRate = customerInfo.insure_rate
            param.excludeUpcountryEnabled = customerInfo.exclude_upcountry_enabled
            param.speedClientGrade = customerInfo.speed_client_grade
            param.speedDiscountRate = customerInfo.speed_discount_rate
            param.restricted = customerInfo.restricted
            param.volumeWeightRestrict = customerInfo.volume_weight_restrict
            param.weightOrLwhRestrict = customerInfo.weight_or_lwh_restrict
            // A non-empty customer speed rule overwrites the field, and the new value persists for
            // later calls on this fragment.
            if (!TextUtils.isEmpty(customerInfo.speed_price_rule)) {
                storeSpeedPriceRule = customerInfo.speed_price_rule
            }

        }
        var priceRule = standardPriceRule
        // sub_channel_category 15 switches the returned rule to the user's thailand_ems_price_rule
        // and sets sameProvincePolicy to 1.
        if (mValidateResData?.sub_channel_category == 15/* Thailand EMS */) {
            param.sameProvincePolicy = 1
            priceRule = UserDataServiceFileImpl.getInstance().getUserInfo()!!.price_rule_case.thailand_ems_price_rule
        }
        // mValidateResData must be non-null despite its type, because !! throws otherwise. A COD
        // amount of null or 0 forces codEnabled to false even when the customer enables COD.
        // Example: cod_amount 0 with cod_enabled true yields codEnabled false.
        if (mValidateResData!!.cod_amount != null && mValidateResData.cod_amount!! >0) {
            param.codAmount = mValidateResData.cod_amount
        } else {
            param.codEnabled = false
        }
        // Source and destination region codes are copied straight from the validation result and
        // take no part in the profile checks above.
        param.srcProvinceCode = mValidateResData.src_province_code
        param.srcCityCode = mValidateResData.src_city_code
        param.srcDistrictCode = mValidateResData.src_district_code
        param.srcPostalCode = mValidateResData.src_postal_code
        param.dstProvinceCode = mValidateResData.dst_province_code
        param.dstCityCode = mValidateResData.dst_city_code
        param.dstDistrictCode = mValidateResData.dst_district_code
        param.dstPostalCode = mValidateResData.dst_postal_code
        return param to priceRule

    }



    /**
     * Before the base teardown, removes every AddLabelOrderFragment and
     * AddDeviceLabelOrderFragment (the fragments createT3Task places) from the fragment manager,
     * one transaction per fragment.
     */
    override fun onDestroyView() {
        val fragmentList = arrayListOf<Fragment>()
        fragmentManager?.fragments?.forEach {
            if (it is AddLabelOrderFragment || it is AddDeviceLabelOrderFragment) {
                fragmentList.add(it)
            }
        }
        fragmentList.forEach {
            fragmentManager?.beginTransaction()?.remove(it)?.commitAllowingStateLoss()
        }
        super.onDestroyView()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Runs inside a monitor on this fragment, so concurrent scan callbacks are checked one at a
     * time against isShowing.
     */
    override fun scanResult(orderId: String, isFromScanner: Boolean, inputData: InputData?) {
        synchronized(this@BaseQuickFragment) {
            if (isShowing) return
            val dialogTitle = "$orderId${resources.getString(com.velmebex.express.courier.R.string.hint_aready_scan)}"
            // packCodeID.tag holds the last accepted number. It must be null or a String, because
            // the cast throws on any other type. A match shows a short toast with the number
            // followed by the already-scanned text and stops there.
            if (packCodeID.tag != null && packCodeID.tag as String == orderId) {
                Toast.makeText(requireActivity(), dialogTitle, Toast.LENGTH_SHORT).show()
                return
            }
            // A true "isDisplay" argument silently ignores every scan. Missing arguments throw
            // because of the !!.
            if (arguments!!.getBoolean("isDisplay",false)){
                return
            }
            toCheckCodeId(orderId, isFromScanner)
        }
    }

    /**
     * Lists each task's src_detail_address, with null shown as empty text. The lambda captures the
     * dialog variable, which is assigned once show() returns, so the tap handler can dismiss it
     * before opening the chosen task with pickupClick.
     */
    fun AddressListShow(data: List<PickupData>) {
        var dialog: DialogInterface? = null
        dialog = _mActivity.alert {
            items(data.map { it.src_detail_address.orEmpty() }) { _, index ->
                dialog?.dismiss()
                pickupClick(data[index])
            }
        }.show()
        (dialog as? AlertDialog)?.setCanceledOnTouchOutside(false)
    }

    /**
     * Has three outcomes. An empty list when the PickupActivity host has mPickGetFinishTask false.
     * null when client_id is null. Otherwise the pickup areas from the server, or null unless the
     * response code is 1.
     */
    internal suspend fun toTaskCheck(data: ValidateResData): List<PickupData>? {
        if((_mActivity as? PickupActivity)?.mPickGetFinishTask==false){
            return emptyList()
        }
        if(data.client_id==null){
            return null
        }
        // pickup_category defaults to 3. The address filter is sent only when
        // special_customer_type is 1 or 2, and a null type counts as outside the range.
        val parcelService = NetWorkService.newInstance<ParcelService>(null)
        //根据特殊大客户的网点进行id筛选
        return parcelService.getPickupArea(data.client_id, data.pickup_category
            ?: 3,if((_mActivity as? PickupActivity)?.mPickTaskDetail?.special_customer_type in 1..2) data.src_detail_address else null,data.ka_warehouse_id)
            .awaitFlashResponse()?.takeIf { it.code == 1 }?.data

    }

    /**
     * client_id must be non-null. When no profile comes back, the method returns without touching
     * the host.
     */
    internal suspend fun getSpecialCustomerInfo(data: ResponseData<ValidateResData>) {
        val parcelService = NetWorkService.newInstance<ParcelService>(null)
        // On success the profile is stored on the host, and mPickTaskDetail is replaced by a
        // placeholder task: id -1, finished_at set to the current epoch seconds, and the remaining
        // fields filled with defaults.
        val customerInfoRes = parcelService.getCustomerInfoByClientId(data.data.client_id!!).awaitFlashResponse()
        val userProfile: UserProfile? = customerInfoRes?.data
        if (userProfile == null) {
            return
        } else {
            (_mActivity as? PickupActivity)?.mQuickPickupDetail?.profile_info = userProfile
        }
        (_mActivity as? PickupActivity)?.mPickTaskDetail = PickupData(
            id = -1,
            finished_at = (System.currentTimeMillis() / 1000).toDouble(),
            pickup_category = 1,
            express_category = 1,
            express_category_text = "",
            article_category = 1,
            article_category_text = "",
            client_name = userProfile.name,
            src_phone = if (userProfile != null) userProfile.major_mobile!! else inputCellPhone.text.toString(),
            src_country_code = "",
            src_country_name = "",
            src_province_code = "",
            src_city_code = "",
            src_city_name = "",
            src_detail_address = "",
            src_district_code = "",
            src_district_name = "",
            src_name = "",
            src_postal_code = "",
            src_province_name = "",
            src_lat = 0.0,
            src_lng = 0.0,
            settlement_category = userProfile.settlement_category ?: 1,
            settlement_category_text = userProfile.settlement_category_text!!,
            distance_text = "0m",
            distance_meter = 0,
            estimate_total_amount = 0,
            remark = "",
            abnormal = false,
            state = 1,
            marker_category = 1,
            marker_category_text = "",
            desired_pickup_at = 0.0,
            customer_type_category = userProfile.customer_type_category ?: 0,
            customer_type_category_text = userProfile.customer_type_category_text ?: "",
            channel_category = 7,
            channel_category_text = "",
            estimate_parcel_number = 0,
            contact_name = "",
            start_enabled = false,
            agent_id = null,
            ticket_detail_note = resources.getString(com.velmebex.express.courier.R.string.scanPickHint),
            weighing_category_note = if (userProfile.weighing_category == 1) {//纯称重客户
                // weighing_category 1 puts the onlyWeight note on its own line above the
                // change-order hint. Any other value, null included, shows just the hint.
                // special_customer_type below is read from the old mPickTaskDetail before the
                // assignment replaces it, so the old value carries over.
                resources.getString(com.velmebex.express.courier.R.string.onlyWeight) + "\n" + resources.getString(com.velmebex.express.courier.R.string.hintChangeOrderAboutWage)
            } else {
                resources.getString(com.velmebex.express.courier.R.string.hintChangeOrderAboutWage)
            },
            up_country_note = null,
            speed_enabled = userProfile.speed_enabled,
            speed_note = userProfile.speed_note,
            client_id = userProfile.client_id,
            pickup_approve_record_id = null,
            special_customer_type = (_mActivity as? PickupActivity)?.mPickTaskDetail?.special_customer_type
        )
    }

    /**
     * launchWhenCreated suspends the request until the lifecycle reaches CREATED and cancels it
     * when the lifecycle is destroyed. skipping_tips defaults to an empty list.
     */
    fun pickupT2(mPno:String,weightData: WeightData?,customerInfo:UserProfile?,skipping_tips:List<Int>? = emptyList()) {
        lifecycleScope.launchWhenCreated { pickupT2Request(customerInfo, weightData, mPno, skipping_tips) }
    }

    /**
     * A trusted customer (trusted_enabled true) skips the weight dialog and submits the validated
     * weight and dimensions directly, so data.weight must be non-null. Otherwise the courier
     * enters them in the dialog.
     */
    internal fun dealWithTaskDetail(data: ValidateResData, orderId: String) {
        if ((_mActivity as? PickupActivity)?.mQuickPickupDetail?.profile_info?.trusted_enabled == true) {
            pickupT2(mPno = orderId, weightData = WeightData(weight = data.weight!!, height = data.height, width = data.width, length = data.length), customerInfo = (_mActivity as? PickupActivity)?.mQuickPickupDetail?.profile_info)
        }else{
            showWeightDialog(orderId = orderId,data,(_mActivity as? PickupActivity)?.mQuickPickupDetail?.profile_info)
        }
    }

    /**
     * A null c leaves out the price parameters and the profile settings. data.weight must be
     * non-null.
     */
    private fun showWeightDialog(orderId: String, data: ValidateResData, c: UserProfile?) {
        // With no profile the mode is 0, and the size checks fall back to DefaultParcelLimits.
        val weightType = c?.weighing_category ?: 0
        WeightInputDialog(
            context = _mActivity,
            dismiss = object : WeightInputDialog.DismissListener {
                // The dialog's values go to pickupT2 together with the same profile that opened
                // the dialog.
                override fun onDisMiss(weight: Int, length: Int?, width: Int?, height: Int?) {
                    pickupT2(mPno = orderId,weightData = WeightData(weight,height,width,length),customerInfo = c)
                }
            },
            typeDataId = data.article_category,
            sizeInputChecker = c ?: DefaultParcelLimits,
            // a customer who is not trusted has the weight typed in again (no preset weight)
            weight = if (!(c?.trusted_enabled ?: true)) null else data.weight!!,
            heightValue = data.height,
            widthValue = data.width,
            length = data.length,
            priceParam = c?.let { getPriceParam(it, data) }?.takeIf { it.first != null && it.second != null } as Pair<ParcelRateInput, String>?,
            dialogMode = weightType
        ).apply {
            // The discount limit and client id are set on the dialog only when a profile exists.
            if (c != null) {
                setDiscount(c.discount_limit_rule)
                setClientId(c.client_id)
            }
        }
    }

    /**
     * The dialog's message and buttons depend on isCurrentCustomerTask. The left button opens an
     * existing task; the right button continues with this scan.
     */
    internal fun selectTask(pickupList: List<PickupData>?, isCurrentCustomerTask: Boolean = false, orderId: String, validateData: ValidateResData, category: Int) {
        val confirmDialog = HintDialog(_mActivity)
        when {
            // For the current customer's own task the cancel view is hidden, and the buttons read
            // jump-to-task and no.
            isCurrentCustomerTask -> {
                val tip = getString(com.velmebex.express.courier.R.string.current_customer_task_tip)
                confirmDialog.setMessage(tip)
                val jumpTaskTip = getString(com.velmebex.express.courier.R.string.vip_jump_task)
                val cancelTip = getString(com.velmebex.express.courier.R.string.no)
                confirmDialog.setButtonMessage(jumpTaskTip, cancelTip)
                confirmDialog.hintCancelView()
            }
            else -> {
                // Each address is wrapped in brackets between the head and tail strings, e.g. two
                // tasks give "[A][B]". pickupList must be non-null on this branch.
                val addressStringBuilder = StringBuilder()
                pickupList!!.forEach {
                    addressStringBuilder.append("[").append(it.src_detail_address).append("]")
                }
                val addressTip = getString(com.velmebex.express.courier.R.string.current_customer_pickup_address_head) +
                    addressStringBuilder + getString(com.velmebex.express.courier.R.string.current_customer_pickup_address_next)
                confirmDialog.setMessage(addressTip)
                confirmDialog.setButtonMessage(getString(com.velmebex.express.courier.R.string.yes_task), getString(com.velmebex.express.courier.R.string.no_task))
            }
        }
        confirmDialog.setListener(object : HintDialog.ButtonClickListener {
            // More than one task opens the address chooser; otherwise the first task opens
            // directly. The list must therefore hold at least one task, or this throws.
            override fun leftClick() {
                when {
                    (pickupList?.size ?: 0) > 1 -> {
                        AddressListShow(pickupList!!)
                    }
                    else -> {
                        pickupClick(pickupList!![0])
                    }
                }
            }

            override fun rightClick() {
                // category 2 goes to the weight path. Any other value opens a label-order fragment
                // with the default weighCategory.
                if (category == 2) {
                    dealWithTaskDetail(validateData, orderId)
                } else {
                    createT3Task(validateData, orderId)
                }
            }
        })
        confirmDialog.show()
    }

    /**
     * isShowing is set to true before the coroutine starts, so scans that arrive while the check
     * runs are dropped by scanResult. The non-cancelable loading dialog is passed to the
     * package-level function.
     */
    protected fun toCheckCodeId(orderId: String, isFromScanner: Boolean) {
        val loadingDialog = LoadingDialog(_mActivity)
        loadingDialog.setCancelable(false)
        loadingDialog.show()
        isShowing = true
        lifecycleScope.launchWhenCreated { com.velmebex.express.bigbar.toCheckCodeId(this@BaseQuickFragment, orderId, isFromScanner, loadingDialog) }
    }

    /**
     * Clears pick_get_unfinish_task on the passed object itself, so the caller's instance changes
     * as well.
     */
    fun pickupClick(dataPickup: PickupData) {
        dataPickup.pick_get_unfinish_task=false
        // Categories 1 through 6 each launch PickupActivity with the fragment's canonical class
        // name and a params bundle holding the task id as a string and the task. When
        // start_enabled is true the first fragment is used, otherwise the second. Any other
        // category does nothing.
        when (dataPickup.pickup_category) {
            1 -> {
                val bundle = Bundle()
                bundle.putString("task_id", dataPickup.id.toString())
                bundle.putSerializable("pickTaskDetail", dataPickup)
                requireActivity().startActivity<PickupActivity>(
                    "fragment_class_name" to
                        (if (dataPickup.start_enabled) PickDetailFragment::class.java.canonicalName
                        else ConvertTaskDetailsFragment::class.java.canonicalName),
                    "params" to bundle)
            }

            2 -> {
                val bundle = Bundle()
                bundle.putString("task_id", dataPickup.id.toString())
                bundle.putSerializable("pickTaskDetail", dataPickup)
                requireActivity().startActivity<PickupActivity>(
                    "fragment_class_name" to
                        (if (dataPickup.start_enabled) com.velmebex.express.pickup.type2.KAPickDetailFragment::class.java.canonicalName
                        else com.velmebex.express.pickup.type2.KAPickTaskDetailsFragment::class.java.canonicalName),
                    "params" to bundle)
            }
            3 -> {
                val bundle = Bundle()
                bundle.putString("task_id", dataPickup.id.toString())
                bundle.putSerializable("pickTaskDetail", dataPickup)
                requireActivity().startActivity<PickupActivity>(
                    "fragment_class_name" to
                        (if (dataPickup.start_enabled) QuickPickDetailFragment::class.java.canonicalName
                        else QuickPickTaskDetailsFragment::class.java.canonicalName),
                    "params" to bundle)
            }
            4 -> {
                val bundle = Bundle()
                bundle.putString("task_id", dataPickup.id.toString())
                bundle.putSerializable("pickTaskDetail", dataPickup)
                requireActivity().startActivity<PickupActivity>(
                    "fragment_class_name" to
                        (if (dataPickup.start_enabled) TypeFourPickDetailFragment::class.java.canonicalName
                        else PickupTaskDetailFragment::class.java.canonicalName),
                    "params" to bundle)
            }
            5 -> {
                val bundle = Bundle()
                bundle.putString("task_id", dataPickup.id.toString())
                bundle.putSerializable("pickTaskDetail", dataPickup)
                requireActivity().startActivity<PickupActivity>(
                    "fragment_class_name" to
                        (if (dataPickup.start_enabled) TypeFivePickupDetailFragment::class.java.canonicalName
                        else TypeFiveTaskDetailsFragment::class.java.canonicalName),
                    "params" to bundle)
            }
            6 -> {
                val bundle = Bundle()
                bundle.putString("task_id", dataPickup.id.toString())
                bundle.putSerializable("pickTaskDetail", dataPickup)
                requireActivity().startActivity<PickupActivity>(
                    "fragment_class_name" to
                        (if (dataPickup.start_enabled) T6PickDetailFragment::class.java.canonicalName
                        else T6TaskDetailFragment::class.java.canonicalName),
                    "params" to bundle)
            }
        }
    }

    /**
     * Shows the message with confirm and no buttons and the cancel view hidden. Neither click
     * callback does anything here.
     */
    internal fun showConfirmDialog(message: String) {
        val confirmDialog = HintDialog(_mActivity)
        confirmDialog.setMessage(message)
        confirmDialog.setButtonMessage(getString(com.velmebex.express.update.R.string.confirm), getString(com.velmebex.express.courier.R.string.no))
        confirmDialog.hintCancelView()
        confirmDialog.setListener(object : HintDialog.ButtonClickListener {
            override fun leftClick() {
            }

            override fun rightClick() {

            }
        })
        confirmDialog.show()
    }
}
