/*
 * Drives an abstract form on which a courier fills in a pickup parcel: sender and receiver, item
 * type, weight, packing material, declared value, cash on delivery, freight insurance and speed
 * service. Each picker page is opened with startForResult, and onFragmentResult stores the
 * returned model, updates its row and copies the values into the shared mRateParams before calling
 * calculatePrice, which launches CalculatePriceCoroutine. changePrice copies the amounts from a
 * ParcelData into fields that setPrice renders as an HTML fee list. Submitting runs
 * judgeSubmitEnable, then insurePrompt, which may show an upsell hint first, then continueSubmit,
 * which builds a PickupBody behind a confirm dialog. onViewPrepared must load the price rules
 * before initData reads them, and the click listeners are attached only after the article category
 * list has loaded.
 */
package com.velmebex.express.pickup.fill

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import com.velmebex.core.util.prefs.PrefsUtils
import com.velmebex.express.address.CollectAddressFragment
import com.velmebex.express.address.addressdialog.SendAddressFragment
import com.velmebex.express.authentication.AuthenticationActivity
import com.velmebex.express.authentication.AuthenticationIdCardFragment
import com.velmebex.express.configuration.ConfigurationReader
import com.velmebex.express.bigbar.courier.loadArticleCategoryList
import com.velmebex.express.configuration.data.ConfigItem
import com.velmebex.express.courier.R
import com.velmebex.express.freight.FreightInsuranceDialog
import com.velmebex.express.freight.InsuranceLayout
import com.velmebex.express.insurance.SpeedLayout
import com.velmebex.express.pickup.InsureValueFragment
import com.velmebex.express.pickup.PickupActivity
import com.velmebex.express.pickup.applyinsurance.AddInsuranceFragment
import com.velmebex.express.pickup.hint.HintDialog
import com.velmebex.express.print.PrintBaseFragment
import com.velmebex.express.static_resource_lib.MaterialData
import com.velmebex.express.task.data.AddressData
import com.velmebex.express.task.data.ParcelData
import com.velmebex.express.task.data.PickupBody
import com.velmebex.express.task.data.PromoteContent
import com.velmebex.express.task.data.SlaResponseData
import com.velmebex.express.task.data.UserProfile
import com.velmebex.express.task.data.WeightData
import com.velmebex.express.user.UserDataServiceFileImpl
import com.velmebex.express.util.ParcelTextFormatter
import com.velmebex.express.weight.ReturnWeightFragment
import com.velmebex.pricing.ParcelRateInput
import com.velmebex.widget.dialog.ConfirmDialog
import com.velmebex.widget.dialog.LoadingDialog
import com.velmebex.widget.input.DecimalInputWatcher

import kotlinx.android.synthetic.main.coutier_fill_form.*

import org.jetbrains.anko.alert
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.selector

/**
 * 取件信息填写基类
 */
abstract class BaseFillFragment : PrintBaseFragment() {
    companion object {
        /**
         * initData compares this id, ignoring case, with both the profile's client_id and the
         * task's agent_id to choose which client grade is sent to pricing.
         */
        const val DEFAULT_CLIENT_ID = "AA0007"

        /**
         * onFragmentResult tells results apart by request code alone, so every code used with
         * startForResult here must be distinct, including REQUEST_CODE_MATERIAL (212) used for materials.
         */
        const val REQUEST_SEND_ADDRESS = 1001
        const val REQUEST_COLLECT_ADDRESS = 1002
        const val REQUEST_UNUSED = 1003
        const val REQUEST_WEIGHT = 1004
        const val REQUEST_INSURANCE = 1005

        /**
         * pageStatusChange treats STATUS_NORMAL as the editable state; any other value hides the
         * edit arrows, makes the rows unclickable and shows print and new-form buttons in place of
         * submit.
         */
        const val STATUS_NORMAL = 0
        const val STATUS_LOCKED = 1
        const val STATUS_DONE = 2
    }

    // Speed model
    var mSpeedData: SlaResponseData? = null
    // 类型数据模型
    var mTypeData: ConfigItem? = null
    // 保价费用
    internal var mInsuredPrice = 0
    // 是否保价
    var isInsured = false
    // 保价金额
    var mInsureValue = 0
    // 上一次重量模型
    var mWeightData: WeightData? = null
    // 代收货款手续费
    var mCodFee = 0
    // 订单模型
    var mParcelData: ParcelData? = null
    // 发件人地址模型
    var mDeliverAddressData: AddressData? = null
    // 收件人地址模型
    var mReceiverAddressData: AddressData? = null
    // 输入信息是否完成
    var pageStatus = 0
    // 优惠券折扣
    var mDiscountNumber = 0
    // 拨号时间
    internal var callDuration: Long = 0
    // 是否偏远地区
    var isUpCountry = false
    // 偏远地区金额
    var mUpCountryAmount = 0
    // 已开单，订单模型被删除
    protected var isBack = false
    // 计费规则
    var mPriceRule: String? = null
    // 备用计费规则
    private var storePriceRule: String? = null
    // speed标准计件规则
    internal var mStoreSpeedPriceRule: String? = null
    // 货运保费
    var freightInsureAmount = 0
    // 用户的计费数据
    val mRateParams = ParcelRateInput()
    // 材料信息
    var mMaterialData: MaterialData? = null
    // 合计金额
    var mDeliveryPrice = 0
    //超重情况
    var mIsOverWeightStatus = 0
    //最大重量
    var mMaxWeight: Int? = null
    //最小重量
    var mMinWeight: Int? = null
    //用户个人信息
    var mUserProfile: UserProfile? = null
    //物品类型列表
    var articleCategoryList: List<ConfigItem>? = null
    //提示列表
    internal var mInsureList: List<PromoteContent>? = null
    // 是否勾选不再提醒
    private var mIsNotPromote = false
    // 是否需要提醒
    private var mIsNotPromoteParcel = true
    // 键盘滚动监听
    private var keyboardScrollListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    // 键盘滚动监听所在的根视图
    private var keyboardRootView: View? = null

    /**
     * 判断是否可以提交
     */
    private fun judgeSubmitEnable(focus: Int? = null) {
        // The checks run in a fixed order and stop at the first gap, so one tap shows at most one
        // toast: sender, then receiver, then item type, then weight, then the COD amount.
        if (mDeliverAddressData == null) {//发件人信息不完整
            Toast.makeText(requireActivity(), R.string.hintInputSendAddress, Toast.LENGTH_SHORT).show()


        } else if (mReceiverAddressData == null) {//收件人信息不完整
            Toast.makeText(requireActivity(), R.string.hintInputCollectAddress, Toast.LENGTH_SHORT).show()


        } else if (mTypeData == null) {//物品类型未选择
            Toast.makeText(requireActivity(), R.string.hintChooseType, Toast.LENGTH_SHORT).show()


        } else if (mWeightData == null) {//重量信息未填写
            Toast.makeText(requireActivity(), R.string.kaWeightHint, Toast.LENGTH_SHORT).show()


        } else {
            val codNumberStr = codInput.text.toString()
            // The condition reduces to: the trimmed text is non-blank and is either not a number
            // or below 1. For example "abc" and "0.5" are rejected, while "" and "1" pass; trim {
            // it <= ' ' } also strips control characters.
            if ((codNumberStr.trim { it <= ' ' }.isNotEmpty() && !isNumber()) || (codNumberStr.trim { it <= ' ' }.isNotEmpty() && isNumber() && codNumberStr.trim { it <= ' ' }.toDouble() < 1)) {//COD代收金额低于1
                Toast.makeText(requireActivity(), R.string.hintCodNumberLess1, Toast.LENGTH_SHORT).show()


            } else {
                // insurePrompt returns true when it has opened the hint dialog, and in that case
                // submission goes on only from that dialog's left button, which calls
                // continueSubmit itself.
                if (!insurePrompt()) {
                    continueSubmit()
                }
            }
        }
    }

    private fun continueSubmit() {
        // The button is disabled before the confirm dialog opens so a second tap cannot build
        // another body; rightClick and the cancel listener below turn it back on.
        submit.isEnabled = false
        // Uses the same mapping as calculatePrice: 2 when the speed layout is checked, otherwise
        // 1.
        val express_category = if (_speed_layout.isChecked()) 2 else 1
        // The !! calls need mTypeData, both addresses and mWeightData to be set, which
        // judgeSubmitEnable has checked. total_amount sums only the insurance fee, delivery price
        // and material price, for example 300 + 5000 + 0 = 5300; the COD fee, freight insurance
        // and coupon are not part of it. cod_amount is the typed value times 100, rounded: "12.5"
        // gives 1250. cod_enabled is true only when that rounded value is above 0. request_ids and
        // addr_core_ids put the receiver's value first and drop nulls.
        val submitBody = PickupBody(express_category = express_category, article_category = mTypeData!!.id.toInt(),//物品类型ID
                                   material_category = mMaterialData?.materialId,
                                   insured = isInsured, insure_amount = if (isInsured) mInsuredPrice else null,//保价费用
                                   material_amount = mMaterialData?.materialPrice,//材料金额
                                   src_name = mDeliverAddressData!!.name,//寄件人
                                   src_phone = mDeliverAddressData!!.phone,//电话
                                   src_country_code = mDeliverAddressData!!.country_code,//国家
                                   src_province_code = mDeliverAddressData!!.province_code,//省
                                   src_city_code = mDeliverAddressData!!.city_code,//城市
                                   src_district_code = mDeliverAddressData!!.district_code ?: "",//区
                                   src_detail_address = mDeliverAddressData!!.detail_address,//具体地址
                                   src_postal_code = mDeliverAddressData!!.postal_code,//邮编
                                   dst_country_code = mReceiverAddressData!!.country_code,//国家
                                   dst_province_code = mReceiverAddressData!!.province_code,//省区
                                   dst_city_code = mReceiverAddressData!!.city_code,//城市
                                   dst_district_code = mReceiverAddressData!!.district_code ?: "",//区
                                   dst_detail_address = mReceiverAddressData!!.detail_address,//具体地址
                                   dst_postal_code = mReceiverAddressData!!.postal_code,//邮编
                                   dst_name = mReceiverAddressData!!.name,//名字
                                   dst_phone = mReceiverAddressData!!.phone,//手机号
                                   dst_home_phone = mReceiverAddressData!!.phone2,//备用电话
                                   weight = mWeightData!!.weight, width = mWeightData!!.width,//宽
                                   length = mWeightData!!.length,//长
                                   height = mWeightData!!.height,//高
                                   total_amount = mInsuredPrice + mDeliveryPrice + (mMaterialData?.materialPrice
                                           ?: 0),//运费
                                   settlement_category = if ((_mActivity as? PickupActivity)?.mPickTaskDetail == null) 1
                                           else (_mActivity as? PickupActivity)?.mPickTaskDetail?.settlement_category!!,//结算方式，默认为1
                                   insure_declare_value = if (isInsured) mInsureValue else null,//保价价值
                                   cod_enabled = !TextUtils.isEmpty(codInput.text?.trim())
                                           && Math.round(codInput.text.toString().trim().toDouble() * 100).toInt() > 0,//是否开启代收货款
                                   cod_amount = if (!TextUtils.isEmpty(codInput.text?.trim()))
                                       Math.round(codInput.text.toString().toDouble() * 100).toInt() else 0,//以分为单位
                                   remark = null, user_order_id = null, parcel_note = null,
                                   freight_insure_enabled = freightInsureCheck.isChecked,
        request_ids = listOfNotNull(mReceiverAddressData?.request_id, mDeliverAddressData?.request_id),
        addr_core_ids = listOfNotNull(mReceiverAddressData?.addr_core_id, mDeliverAddressData?.addr_core_id),
        pickup_approve_record_id = (_mActivity as? PickupActivity)?.mPickTaskDetail?.pickup_approve_record_id)
        // The body is built before the dialog opens, so the left button passes a snapshot; changes
        // made on the form while the dialog is showing do not reach it.
        val dialog = ConfirmDialog(_mActivity)
        dialog.setMessage(getString(R.string.pickupConfirmHint))
        dialog.setListener(object : ConfirmDialog.ButtonClickListener {
            override fun leftClick() {
                ContinueSubmitClickListener(this@BaseFillFragment, submitBody).leftClick()
            }

            override fun rightClick() {
                submit.isEnabled = true
            }
        })
        // Dismissing with back or an outside tap re-enables the submit button through the
        // activity's view lookup, matching rightClick.
        dialog.setOnCancelListener { //取消时恢复提交按钮
            _mActivity.findViewById<TextView>(R.id.submit).isEnabled = true
        }
        dialog.show()
    }

    /**
     * Empty hook that subclasses override; it receives a LoadingDialog and the PickupBody built by
     * continueSubmit.
     */
    open fun submitOrder(loading: LoadingDialog, submitBody: PickupBody) {}
    /**
     * 核对打印是否成功
     */
    fun hintPrintAgain() {
        // dialog is assigned only after show() returns, but the button lambdas run later on a
        // click, when it already holds the shown dialog. OK also calls startNewFill, which does
        // nothing unless a subclass overrides it.
        var dialog: DialogInterface? = null
        dialog = _mActivity.alert {
            positiveButton(android.R.string.ok) {
                dialog?.dismiss()
                startNewFill()
            }
            negativeButton(android.R.string.cancel) {
                dialog?.dismiss()
            }
        }.show()
    }

    //显示保险协议
    private fun showInsureAgreement() {
        // The tag lookup stops repeated taps on the agreement link from stacking several copies of
        // the dialog; the lookup and the show use the activity's platform fragment manager.
        if (_mActivity.fragmentManager.findFragmentByTag("dialog_fragment") == null) {
            val freightInsuranceDialog = FreightInsuranceDialog()
            freightInsuranceDialog.show(_mActivity.fragmentManager, "dialog_fragment")
        }
    }

    /**
     * 物品类型改变
     */
    internal fun refreshTypeTab() {
        // Requires mTypeData to be set. Repricing runs only once both addresses and a weight
        // exist, because weightChange dereferences mWeightData.
        tab_type.tvMiddle.text = mTypeData!!.text
        tab_type.tvMiddle.setTextColor(Color.parseColor("#303143"))
        if (mReceiverAddressData != null && mDeliverAddressData != null && mWeightData != null) {
            weightChange()
        }
    }

    inner class CodUpdater : Runnable {
        override fun run() {
            // This runs 500 ms after the last COD edit, when the fragment may be detached or the
            // activity finishing, so it checks both before touching codInput.
            if (!isDetached && _mActivity != null && !_mActivity.isFinishing && codInput != null) {
                // The amount is kept times 100: "0.5" becomes 50 and turns COD on, while "abc"
                // fails isNumber, giving 0 with COD off. The recalculation below passes showError
                // false so typing raises no toasts, and it runs only when weight and both
                // addresses are known.
                mRateParams.codEnabled = !TextUtils.isEmpty(codInput.text?.trim()) && isNumber()
                        && Math.round(codInput.text.toString().toDouble() * 100).toInt() > 0
                mRateParams.codAmount = if (!TextUtils.isEmpty(codInput.text?.trim()) && isNumber()) {
                    Math.round(codInput.text.toString().toDouble() * 100).toInt()
                } else {
                    0
                }
                if (mWeightData != null && mReceiverAddressData != null && mDeliverAddressData != null) {
                    calculatePrice(false)
                }
            }
        }
    }

    private fun initListener() {
        // 监听货到付款输入框内容
        val codCalItem = CodUpdater()
        // Each edit removes the pending CodUpdater and posts it again, so a burst of typing leads
        // to a single recalculation 500 ms after the last change.
        codInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                codInput.removeCallbacks(codCalItem)
                codInput.postDelayed(codCalItem, 500)
            }
        })
        // Added after the debounce watcher, so for each change the debounce watcher is called
        // first.
        val decimalInputWatcher = DecimalInputWatcher(codInput, 5, 2)
        codInput.addTextChangedListener(decimalInputWatcher)
        codInput.setOnEditorActionListener { _, _, _ ->
            codInput.isFocusable = false
            codInput.isFocusableInTouchMode = true
            hideSoftInput()
            false
        }

        codInput.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // Posting delays the caret move until the focus change has been handled, so the
                // caret ends up after the last character; codInput?. covers the view being gone by
                // then.
                codInput.post(object : Runnable {
                    override fun run() {
                        codInput?.setSelection(codInput.text?.length ?: 0)
                    }
                })
            }
        }
        fill_title.back.setOnClickListener {
            _mActivity.onBackPressed()
        }
        //重量点击
        tab_weight.setOnClickListener { //重量
            // The weight page needs the item type because its id goes into the bundle; priceStyle
            // falls back to 0 when no profile is loaded.
            if (mTypeData == null) { //物品类型未选择
                Toast.makeText(requireActivity(), R.string.please_select_type, Toast.LENGTH_SHORT).show()
            } else {
                val d = ReturnWeightFragment()
                val bundle = Bundle()
                bundle.putInt("typeDataId", mTypeData!!.id.toInt())
                bundle.putString("priceRule", mPriceRule)
                bundle.putInt("priceStyle", (_mActivity as? PickupActivity)?.mPickupDetail?.profile_info?.weighing_category ?: 0)
                bundle.putSerializable("weightData", mWeightData)
                d.arguments = bundle
                // startForResultDontHideSelf keeps this form shown under the weight page, and the
                // result comes back under REQUEST_WEIGHT.
                extraTransaction().startForResultDontHideSelf(d, REQUEST_WEIGHT)
            }
        }
        //物品点击
        tab_type.setOnClickListener(TypeSelectClickListener(this))

        //是否购买货运保险
        freightInsureCheck.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                // On finger lift, a customer with beneficiary_enabled is first sent to
                // AddInsuranceFragment, and returning true consumes the event so the checkbox does
                // not toggle. When that page returns OK, onFragmentResult clears
                // beneficiary_enabled and later taps toggle normally.
                if (event!!.action == MotionEvent.ACTION_UP) {
                    if (mUserProfile?.beneficiary_enabled == true) {
                        val dialogFragment = AddInsuranceFragment()
                        dialogFragment.mCustomerInfo = mUserProfile
                        startForResult(dialogFragment, REQUEST_INSURANCE)
                        return true
                    }
                }
                return false
            }
        })
        // Every check change reprices with errors shown; calculatePrice reads the checkbox state
        // itself.
        freightInsureCheck.setOnCheckedChangeListener { buttonView, isChecked ->
            calculatePrice()
        }
        //是否需要申明价值
        _insurance_layout.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                // The same beneficiary gate as on the freight checkbox, applied to the
                // declared-value layout.
                if (event!!.action == MotionEvent.ACTION_UP) {
                    if (mUserProfile?.beneficiary_enabled == true) {
                        val dialogFragment = AddInsuranceFragment()
                        dialogFragment.mCustomerInfo = mUserProfile
                        startForResult(dialogFragment, REQUEST_INSURANCE)
                        return true
                    }
                }
                return false
            }
        })
        _insurance_layout.setOnChangeListener(object : InsuranceLayout.FeeChangeListener{
            // The rate and total passed here are ignored; calculatePrice reads the layout's
            // enabled state and declaredValue directly.
            override fun change(rate: Int?, total: Int?) {
                calculatePrice()
            }

        })
        _speed_layout.setOnChangeListener(object : SpeedLayout.CheckChange{
            override fun change() {
                calculatePrice()
            }

        })
        tab_insure.setOnClickListener { //保价
            val d = InsureValueFragment()
            // The current value is passed only when the parcel is already insured, so the first
            // visit opens the picker empty.
            if (isInsured) {
                val b = Bundle()
                b.putInt("insure_value", mInsureValue)
                d.arguments = b
            }
            startForResult(d, InsureValueFragment.getINSUREIMPORT())
        }
        tab_material.setOnClickListener { //选材料
            // Only an explicit false blocks the material page; a missing profile or a null flag
            // lets it open.
            if (mUserProfile?.display_material_enabled == false) {
                val onlyStrength = getString(R.string.this_customer_cannot_support_material_pack)
                Toast.makeText(requireActivity(), onlyStrength, Toast.LENGTH_SHORT).show()
            } else {
                startForResult(ChooseMaterialFragment(), ChooseMaterialFragment.REQUEST_CODE_MATERIAL)
            }
        }
        //发件人
        send_address.setOnClickListener {
            // The sender page gets the current sender, or null, and is_need_recommend set to
            // false, while the receiver page below gets true.
            val b1 = SendAddressFragment()
            val bundle1 = Bundle()
            bundle1.putSerializable("addressData", mDeliverAddressData)
            bundle1.putBoolean("is_need_recommend", false)
            b1.arguments = bundle1
            startForResult(b1, REQUEST_SEND_ADDRESS)
        }
        //收件人
        collect_address.setOnClickListener {
            val b = CollectAddressFragment()
            val bundle2 = Bundle()
            bundle2.putSerializable("addressData", mReceiverAddressData)
            bundle2.putBoolean("is_need_recommend", true)
            b.arguments = bundle2
            startForResult(b, REQUEST_COLLECT_ADDRESS)
        }
        //开始新的task
        fillNew.setOnClickListener { //返回到新的填写页面
            // startWithPop swaps this form for a fresh TaskNewFillFragment.
            startWithPop(TaskNewFillFragment())
        }
        //开单打印
        submit.setOnClickListener { //提交订单
            judgeSubmitEnable()
        }
        // PageStatusClickListener receives this fragment and handles the print button, which
        // pageStatusChange shows only outside STATUS_NORMAL.
        printOrder.setOnClickListener(PageStatusClickListener(this))
    }

    private fun isNumber(): Boolean {
        // Any parse failure, empty text included, counts as not a number, while " 12 " passes
        // because of the trim.
        try {
            codInput.text.toString().trim().toDouble()
        } catch (e: Exception) {
            return false
        }
        return true
    }

    /**
     * 被叫手机号
     */
    open fun calledPhoneNumber(): String? {
        // By default the callee is the task's sender phone; it is null when the activity is not a
        // PickupActivity or has no task, and onResume then skips the call-duration load.
        return (_mActivity as? PickupActivity)?.mPickTaskDetail?.src_phone
    }

    /**
     * 刷新价格
     */
    protected fun changePrice(parcelData: ParcelData) {
        // Copies the amounts into the fields that setPrice reads. parcel_amount_before is the
        // total before the coupon, and setPrice subtracts mDiscountNumber from its total
        // separately.
        mDeliveryPrice = parcelData.parcel_amount_before //合计但未减优惠券
        mUpCountryAmount = parcelData.upcountry_amount //偏远费用
        mCodFee = parcelData.cod_poundage_amount //代收货款手续费
        mInsuredPrice = parcelData.insure_amount //保价费用
        mDiscountNumber = parcelData.coupon_deduction_amount //优惠券抵扣
        freightInsureAmount = parcelData.freight_insure_amount
        // Material is replaced only when the parcel carries a category and a positive amount;
        // otherwise any material chosen on this form is kept.
        if ((parcelData.material_category != null) && (parcelData.material_amount > 0)) {
            mMaterialData = MaterialData(
                parcelData.material_category!!,
                parcelData.material_category_text, "",
                parcelData.material_amount
            )
        }
        setPrice()
    }

    override fun onResume() {
        super.onResume()
        // The load runs on every resume while a callee number exists, so the duration is refreshed
        // each time the page returns to the foreground.
        if (calledPhoneNumber() != null) {
            lifecycleScope.launchWhenCreated {
                CallDurationLoader(this@BaseFillFragment).load()
            }
        }
    }

    protected open fun initData() {
        (_mActivity as? PickupActivity)?.mPickupDetail?.profile_info?.let {
            mUserProfile = it
            // The profile's grade is used when neither the client id nor the agent id matches
            // DEFAULT_CLIENT_ID. When one matches, the grade becomes 44 for customer_type_category
            // 1 and stays the profile's grade otherwise.
            mRateParams.clientGrade = if (!DEFAULT_CLIENT_ID.equals(it.client_id, true)
                && !DEFAULT_CLIENT_ID.equals((_mActivity as? PickupActivity)?.mPickTaskDetail?.agent_id, true)) {
                it.client_grade
            } else {
                if ((_mActivity as? PickupActivity)?.mPickTaskDetail?.customer_type_category == 1) 44 else it.client_grade
            }
            mRateParams.codPoundageMinimum = it.cod_poundage_minimum
            mRateParams.codPoundageRate = it.cod_poundage_rate
            // This relies on onViewPrepared having set storePriceRule before initData runs. With a
            // store rule present, the profile's discount is used only when use_self_price is true
            // and is 0 otherwise; without a store rule, the profile's discount always applies.
            mRateParams.discountRate = if (!storePriceRule.isNullOrEmpty()) {
                if ((_mActivity as? PickupActivity)?.mPickupDetail?.profile_info?.use_self_price == true) {
                    it.discount_rate
                } else {
                    0
                }
            } else {
                it.discount_rate
            }
            mRateParams.insured = false
            mRateParams.codUniformAmount = it.cod_uniform_amount
            mRateParams.codSettlementCategory = it.cod_settlement_category
            mRateParams.weighingCategory = it.weighing_category ?: 0
            mRateParams.excludeUpcountryEnabled = it.exclude_upcountry_enabled
            // Price-rule precedence across onViewPrepared and initData: the standard rule,
            // replaced by a non-empty profile rule, replaced in turn by the store rule unless
            // use_self_price is true. Example: store rule "S", profile rule "P", use_self_price
            // false gives mPriceRule "S"; with use_self_price true it gives "P".
            if (!it.price_rule.isNullOrEmpty()) {
                mPriceRule = it.price_rule!!
            }
            mRateParams.insureRate = (_mActivity as? PickupActivity)?.mPickupDetail?.profile_info?.insure_rate
            mRateParams.insureDeclareValue = it.insure_declare_maximum
            mRateParams.insureMinimum = it.insure_minimum
            // The COD row is shown only for profiles with cod_enabled.
            llCod.visibility = if (it.cod_enabled) View.VISIBLE else View.GONE
            //默认地址
            if (!it.detail_address.isNullOrEmpty()) {
                mDeliverAddressData = AddressData(it.name!!, it.major_mobile, null, "TH",
                        it.province_code!!, it.province_name!!, it.city_code!!, it.city_name!!, it.district_code, it.district_name, it.detail_address!!,
                        it.postal_code!!)
                mRateParams.srcCityCode = it.city_code
                mRateParams.srcProvinceCode = it.province_code
                mRateParams.srcCountryCode = "TH"
                mRateParams.srcPostalCode = it.postal_code
                send_address.updateViews(it.name!!, it.major_mobile,
                        it.detail_address!!,
                        ParcelTextFormatter.getStandThreeAddress(it.province_name!!, it.city_name!!, it.district_name))
            }
            //物品保险
            _insurance_layout.setDiscoutRate(it.insure_rate, it.insure_category, it.insure_declare_maximum,
                    it.insure_minimum)
            if (!TextUtils.isEmpty(it.speed_price_rule)) {
                mStoreSpeedPriceRule = it.speed_price_rule
            }
            mRateParams.speedClientGrade = it.speed_client_grade
            mRateParams.speedDiscountRate = it.speed_discount_rate
            // At this point the receiver's postal code is null unless a receiver is already set;
            // the receiver result branch calls setSpeedIsEnable again with the chosen address.
            _speed_layout.setSpeedIsEnable(mReceiverAddressData?.postal_code, mUserProfile?.speed_enabled)
            mRateParams.restrictedRuleString = PrefsUtils.getCustomAppProfile("restrict_rule")
            mRateParams.customerTypeCategory = it.customer_type_category
            mRateParams.restricted = it.restricted
            mRateParams.volumeWeightRestrict = it.volume_weight_restrict
            mRateParams.weightOrLwhRestrict = it.weight_or_lwh_restrict
            // This loads the article category list and then calls loadPromoteList; it runs only
            // when the profile block runs.
            lifecycleScope.launchWhenCreated {
                articleCategoryList = loadArticleCategoryList()
                loadPromoteList()
            }
        }
        val userInfo = UserDataServiceFileImpl.getInstance().userInfo
        // Requires the stored user info to be non-null; the !! throws otherwise.
        mRateParams.storeProvinceCode = userInfo!!.store_province_code
        // Final step of the price-rule precedence: a non-empty store rule replaces mPriceRule
        // unless the profile uses its own price, in which case the method returns early.
        if (!storePriceRule.isNullOrEmpty()) {
            if ((_mActivity as? PickupActivity)?.mPickupDetail?.profile_info?.use_self_price == true) {
                return
            }
            mPriceRule = storePriceRule!!
        }
    }

    /**
     * 保险提示
     */
    open fun insurePrompt(): Boolean {
        // Each value-added service the user has not chosen adds its message, using the last
        // matching entry in mInsureList. The speed message is added only when SLA data exists and
        // is formatted with its two time texts.
        if (mInsureList?.isNotEmpty() == true) {
            val hintStringBuilder = StringBuilder()
            if (!freightInsureCheck.isChecked) {
                val content = mInsureList!!.findLast { it.content_name.contains("freight_insure") }?.message
                if (content != null) hintStringBuilder.append("$content\n")
            }
            if (!_insurance_layout.getIsEnable()) {
                val content = mInsureList!!.findLast { it.content_name.contains("declare_insure") }?.message
                if (content != null) hintStringBuilder.append("$content\n")
            }
            if (!_speed_layout.isChecked() && mSpeedData != null) {
                val content = mInsureList!!.findLast { it.content_name.contains("speed") }?.message
                if (content != null) hintStringBuilder.append(String.format(content, mSpeedData!!.theoretical_finished_at_text, mSpeedData!!.speed_cut_time_text))
            }
            val ticketId = (_mActivity as? PickupActivity)?.mPickTaskDetail?.id
            // The saved flag is keyed by task id, so "do not remind" applies per task; with no
            // task the key begins with "null".
            val promoteState = PrefsUtils.getAnyObject("${ticketId}_promote_state", Boolean::class.java) as Boolean?
            if (hintStringBuilder.isNotBlank() && mIsNotPromoteParcel && (promoteState != true || (ticketId != null && ticketId == -1))) {
                // The dialog opens only when at least one message was collected, this form has not
                // shown it yet, and the task has no saved flag; a task id of -1 ignores the saved
                // flag.
                val hint = HintDialog(_mActivity)
                hint.setMessage("${getString(R.string.please_ask_the_following)}:\n【${getString(R.string.do_you_need_to_buy_value_added_servece)}\n${hintStringBuilder}】")
                // The checkbox state is only held in memory here; savePromoteState writes it to
                // preferences.
                hint.hintView.findViewById<CheckBox>(R.id._order_not_check).setOnCheckedChangeListener { buttonView, isChecked ->
                    mIsNotPromote = isChecked
                }
                hint.setListener(object : ConfirmDialog.ButtonClickListener {
                    override fun leftClick() {
                        // Both buttons clear mIsNotPromoteParcel so the next submit skips this
                        // prompt, but only the left button goes on to continueSubmit.
                        mIsNotPromoteParcel = false
                        continueSubmit()
                    }

                    override fun rightClick() {
                        mIsNotPromoteParcel = false
                    }
                })
                hint.show()
                return true
            }
        }
        return false
    }

    /**
     * 接收子页面数据
     */
    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        // The synthetic view is null once the view is gone, so results arriving then are ignored.
        send_address ?: return
        if (requestCode == REQUEST_SEND_ADDRESS && Activity.RESULT_OK == resultCode) {
            // A null bundle returns from the whole method, not just this branch; the request codes
            // are distinct, so no other branch would have matched anyway.
            if (data == null) {
                return
            }
            val addressData= data.getSerializable("addressData")
            if (addressData != null) {
                mDeliverAddressData = addressData as AddressData
                // Updates the sender row and the source fields of the rate input; repricing waits
                // until the receiver and a weight are also known.
                send_address.updateViews(mDeliverAddressData!!.name, mDeliverAddressData!!.phone, mDeliverAddressData!!.detail_address.toString(),
                        ParcelTextFormatter.getStandThreeAddress(mDeliverAddressData!!.province_name, mDeliverAddressData!!.city_name, mDeliverAddressData!!.district_name)
                )
                mRateParams.srcCityCode = mDeliverAddressData!!.city_code
                mRateParams.srcProvinceCode = mDeliverAddressData!!.province_code
                mRateParams.srcCountryCode = mDeliverAddressData!!.country_code
                mRateParams.srcPostalCode = mDeliverAddressData!!.postal_code
                if (mReceiverAddressData != null && mWeightData != null) {
                    calculatePrice()
                }
            }
        }
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_WEIGHT) {
            if (data == null) {
                return
            }
            // The safe cast ignores a bundle without a WeightData; a valid one updates the row,
            // and weightChange copies its sizes and reprices.
            val data1 = data.getSerializable("weightData") as? WeightData
            if (data1 != null) {
                mWeightData = data1
                tab_weight.tvMiddle.text = ParcelTextFormatter.getWeightAndSizeOneLine(mWeightData)
                tab_weight.tvMiddle.setTextColor(resources.getColor(com.velmebex.express.update.R.color.color_3130))
                weightChange()
            }
        }
        if (requestCode == REQUEST_COLLECT_ADDRESS && Activity.RESULT_OK == resultCode) {
            if (data == null) {
                return
            }
            val addressData= data.getSerializable("addressData")
            if (addressData != null) {
                mReceiverAddressData = addressData as AddressData
                // A second phone is shown after a comma: phones "111" and "222" display as
                // "111,222".
                collect_address.updateViews(
                        mReceiverAddressData!!.name,
                        if (mReceiverAddressData!!.phone2.isNullOrEmpty()) mReceiverAddressData!!.phone else mReceiverAddressData!!.phone + "," + mReceiverAddressData!!.phone2,
                        mReceiverAddressData!!.detail_address.toString(),
                        ParcelTextFormatter.getStandThreeAddress(mReceiverAddressData!!.province_name, mReceiverAddressData!!.city_name, mReceiverAddressData!!.district_name)
                )
                // The destination side also passes the district code, which the sender branch does
                // not.
                mRateParams.dstCityCode = mReceiverAddressData!!.city_code
                mRateParams.dstProvinceCode = mReceiverAddressData!!.province_code
                mRateParams.dstCountryCode = mReceiverAddressData!!.country_code
                mRateParams.dstPostalCode = mReceiverAddressData!!.postal_code
                mRateParams.dstDistrictCode = mReceiverAddressData!!.district_code
                // The callback reprices after the speed state has been set, because calculatePrice
                // reads _speed_layout.isChecked(); the SLA data used by insurePrompt is then
                // reloaded for the new receiver.
                _speed_layout.setSpeedIsEnable(mReceiverAddressData?.postal_code, mUserProfile?.speed_enabled) {
                    if (mDeliverAddressData != null && mWeightData != null) {
                        calculatePrice()
                    }
                }
                lifecycleScope.launchWhenCreated {
                    loadSpeedSla()
                }
            }
        }
        if (requestCode == ChooseMaterialFragment.REQUEST_CODE_MATERIAL && Activity.RESULT_OK == resultCode) {
            if (data == null) {
                return
            }
            // A forgive_material flag discards whatever material came back, clearing the choice.
            val forgive_material = data.getBoolean("forgive_material")
            mMaterialData = data.getSerializable("materialdata") as? MaterialData
            if (forgive_material) {
                mMaterialData = null
            }
            // The reprice runs even without addresses or weight; calculatePrice itself stops only
            // on isBack, client type 4 or missing price rules.
            mRateParams.materialCategory = mMaterialData?.materialId
            calculatePrice()
            tab_material.tvMiddle.text = if (mMaterialData == null) getString(R.string.material_hint) else mMaterialData!!.materialText
        }
        if (requestCode == InsureValueFragment.getINSUREIMPORT() && resultCode == Activity.RESULT_OK) {
            if (data == null) {
                return
            }
            val abadon = data.getBoolean("abandon")
            // Abandoning resets the fee, value and label but triggers no reprice here.
            if (abadon) {
                mInsuredPrice = 0
                mInsureValue = 0
                isInsured = false
                tab_insure.tvMiddle.text = resources.getString(R.string.insure_hint)
            } else {
                // calculatePrice rewrites insured and insureDeclareValue from _insurance_layout,
                // so the layout's state is what reaches the rate input.
                mInsureValue = data.getInt("insure_value")
                isInsured = true
                mRateParams.insured = true
                mRateParams.insureDeclareValue = mInsureValue
                calculatePrice()
                tab_insure.tvMiddle.text = ParcelTextFormatter.getMoneyText(mInsureValue)
            }
        }
        if (requestCode == REQUEST_INSURANCE && resultCode == Activity.RESULT_OK) {
            // Clearing the flag opens the touch gates on the freight checkbox and the insurance
            // layout for later taps.
            mUserProfile?.beneficiary_enabled = false
        }
    }

    // 根据重量和材料费，获取价格
    protected fun weightChange() {
        // Requires mWeightData to be set; callers check it first.
        mRateParams.width = mWeightData!!.width
        mRateParams.length = mWeightData!!.length
        mRateParams.height = mWeightData!!.height
        mRateParams.weight = mWeightData!!.weight
        calculatePrice()
    }

    /**
     * 计算价格
     */
    fun calculatePrice(showError: Boolean = true) {
        // Once isBack is set, prices stay as they are.
        if (isBack) {
            return
        }
        // 客户类型为4时不计算
        if (mUserProfile?.client_type_category != 4) {
            // Freight insurance counts only when the box is checked and a weight is known.
            mRateParams.freightInsureEnabled = freightInsureCheck.isChecked && mWeightData != null
            mRateParams.expressCategory = if (_speed_layout.isChecked()) 2 else 1
            // The insurance inputs come from the layout on every call, replacing whatever the
            // value picker last set.
            if (_insurance_layout.getIsEnable()) {
                mRateParams.insured = true
                mRateParams.insureDeclareValue = _insurance_layout.declaredValue
                mRateParams.insureRate = (_mActivity as? PickupActivity)?.mPickupDetail?.profile_info?.insure_rate
            } else {
                mRateParams.insured = false
                mRateParams.insureRate = 0
            }
            // The input fields above are already updated when this returns, but no calculation is
            // launched without both price rules.
            if (mPriceRule == null || mStoreSpeedPriceRule == null) {
                return
            }
            lifecycleScope.launchWhenCreated {
                // The coroutine receives this fragment and the showError flag; launchWhenCreated
                // holds it until the lifecycle is at least CREATED.
                CalculatePriceCoroutine(this@BaseFillFragment, showError).run()
            }
        }
    }



    fun cleanSelectUI() {
        // With the weight cleared, repricing paths that test mWeightData wait until a new weight
        // is chosen.
        mWeightData = null
        tab_weight.tvMiddle.text = ""
    }

    fun handleRateCaculatorException(errorCode: Int) {
        // Maps calculator error codes to toasts; code 10 and any unlisted code show the same
        // general message.
        when (errorCode) {
            1 -> { //发件人信息不完整
                Toast.makeText(requireActivity(), R.string.hintInputSendAddress, Toast.LENGTH_SHORT).show()


            }
            2 -> { //收件人信息不完整
                Toast.makeText(requireActivity(), R.string.hintInputCollectAddress, Toast.LENGTH_SHORT).show()


            }
            3 -> { //重量必须大于1
                Toast.makeText(requireActivity(), R.string.weight_less1, Toast.LENGTH_SHORT).show()
            }
            10 -> { //计算异常
                Toast.makeText(requireActivity(), R.string.retacaculator_exception, Toast.LENGTH_SHORT).show()
            }
            4 -> { //材料类型错误
                Toast.makeText(requireActivity(), R.string.material_type_wrong, Toast.LENGTH_SHORT).show()
            }
            5 -> { //产品类型错误
                Toast.makeText(requireActivity(), R.string.product_type_wrong, Toast.LENGTH_SHORT).show();
            }
            6 -> {
                Toast.makeText(requireActivity(), R.string.insure_number_wrong, Toast.LENGTH_SHORT).show()
            }
            7 -> { //尺寸为空
                Toast.makeText(requireActivity(), R.string.size_have_null, Toast.LENGTH_SHORT).show();
            }
            8 -> { //尺寸小于等于0
                Toast.makeText(requireActivity(), R.string.size_have_less0, Toast.LENGTH_SHORT).show();
            }
            9 -> { //尺寸超出范围
                Toast.makeText(requireActivity(), R.string.sizeOutRange, Toast.LENGTH_SHORT).show();
            }
            else -> {
                Toast.makeText(requireActivity(), R.string.retacaculator_exception, Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        // The three rules are read before initData, which depends on storePriceRule.
        mPriceRule = UserDataServiceFileImpl.getInstance().userInfo?.price_rule_case?.standard_price_rule
        storePriceRule = UserDataServiceFileImpl.getInstance().userInfo?.price_rule_case?.store_price_rule
        mStoreSpeedPriceRule = UserDataServiceFileImpl.getInstance().userInfo?.price_rule_case?.store_speed_price_rule
        send_address.mContactRight.visibility = View.VISIBLE
        collect_address.mContactRight.visibility = View.VISIBLE

        // The rows start with empty name and phone and a hint line.
        send_address.updateViews("", "", resources.getString(R.string.hint_send))
        collect_address.updateViews("", "", resources.getString(R.string.hint_collect))
        fill_title.tvRight.visibility = View.GONE
        freightInsureView.visibility = View.VISIBLE
        _insurance_layout.visibility = View.VISIBLE
        // The label is the title, a newline, a space and the hint, and the agreement text must lie
        // inside the hint. The builder adds a leading space, so every index from sourceString is
        // shifted by one.
        val sourceString = getString(R.string.freightInsure) + "\n " + getString(R.string.freightInsureAgreementHint)
        val start = sourceString.indexOf(getString(R.string.freightInsureAgreement))
        val spannableString = SpannableStringBuilder(" $sourceString")
        // Example: title length 10 and hint length 20 with the agreement 5 characters into it
        // gives start 17 and builder length 33. The first grey span runs from 33 - 20 = 13, where
        // the hint begins, to 18, where the agreement begins; the second covers the rest after the
        // agreement.
        spannableString.setSpan(ForegroundColorSpan(Color.parseColor("#666666")), spannableString.length - getString(R.string.freightInsureAgreementHint).length, start + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableString.setSpan(ForegroundColorSpan(Color.parseColor("#666666")), start + 1 + getString(R.string.freightInsureAgreement).length, spannableString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // The clickable span covers exactly the agreement text, from start + 1, and opens the
        // agreement dialog.
        spannableString.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                showInsureAgreement()
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // Drawing can happen while the fragment has no context, and resources needs one,
                // so styling is skipped then.
                context ?: return
                ds.color = resources.getColor(R.color.color_169b)
                ds.isUnderlineText = false
            }

        }, start + 1, start + getString(R.string.freightInsureAgreement).length + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        freightInsureHint.text = spannableString
        // Without LinkMovementMethod the ClickableSpan would not receive taps.
        freightInsureHint.movementMethod = LinkMovementMethod.getInstance()

        initData()
        // The listeners are attached only after the category list has loaded and the fragment is
        // resumed; taps before that do nothing.
        lifecycleScope.launchWhenResumed {
            articleCategoryList = loadArticleCategoryList()

            initListener()
        }
        // Sets this fragment's own result to OK with an empty bundle for whichever page opened it.
        setFragmentResult(Activity.RESULT_OK, Bundle())
        // The listener and its root are kept in fields so onDestroyView can remove them; the root
        // view can outlive this fragment's view.
        val keyboardListener = KeyboardScrollListener(requireView().rootView, codInput)
        keyboardScrollListener = keyboardListener
        keyboardRootView = requireView().rootView
        requireView().rootView.viewTreeObserver.addOnGlobalLayoutListener(keyboardListener)
    }

    /**
     * 状态改变
     */
    protected fun pageStatusChange() {
        // Every toggle below depends only on whether pageStatus equals STATUS_NORMAL.
        send_address.mContactRight.visibility = if (pageStatus == STATUS_NORMAL) View.VISIBLE else View.GONE
        send_address.rightLine.visibility = if (pageStatus == STATUS_NORMAL) View.VISIBLE else View.GONE
        send_address.isClickable = pageStatus == STATUS_NORMAL
        collect_address.mContactRight.visibility = if (pageStatus == STATUS_NORMAL) View.VISIBLE else View.GONE
        collect_address.rightLine.visibility = if (pageStatus == STATUS_NORMAL) View.VISIBLE else View.GONE
        collect_address.isClickable = pageStatus == STATUS_NORMAL
        tab_weight.ivRight.visibility = if (pageStatus == STATUS_NORMAL) View.VISIBLE else View.GONE
        tab_type.ivRight.visibility = if (pageStatus == STATUS_NORMAL) View.VISIBLE else View.GONE
        tab_type.isEnabled = pageStatus == STATUS_NORMAL
        tab_weight.isClickable = pageStatus == STATUS_NORMAL
        tab_insure.ivRight.visibility = if (pageStatus == STATUS_NORMAL) View.VISIBLE else View.GONE
        tab_insure.isClickable = pageStatus == STATUS_NORMAL

        tab_material.ivRight.visibility = if (pageStatus == STATUS_NORMAL) View.VISIBLE else View.GONE
        tab_material.isClickable = pageStatus == STATUS_NORMAL
        tab_remark.ivRight.visibility = if (pageStatus == STATUS_NORMAL) View.VISIBLE else View.GONE
        tab_remark.isClickable = pageStatus == STATUS_NORMAL
        printOrder.visibility = if (pageStatus == STATUS_NORMAL) View.GONE else View.VISIBLE
        fillNew.visibility = if (pageStatus == STATUS_NORMAL) View.GONE else View.VISIBLE
        submit.visibility = if (pageStatus == STATUS_NORMAL) View.VISIBLE else View.GONE
        // codInput and the insurance layout are disabled on every call, whatever the status.
        codInput.isEnabled = false
        _insurance_layout.isEnabled = false
        // The speed layout shows the parcel's own category, which is null when there is no parcel.
        _speed_layout.setCheck(mParcelData?.express_category)
    }

    /**
     * 保存不提示购买
     */
    fun savePromoteState(ticketId: Int) {
        // Only true is written, under the same key insurePrompt reads, so a saved flag is never
        // cleared here.
        if (mIsNotPromote) {
            PrefsUtils.saveAnyObject("${ticketId}_promote_state", true)
        }
    }

    @SuppressLint("SetTextI18n")
    fun setPrice() {
        // For settlement category 2 the fee text is left as it was.
        if ((_mActivity as? PickupActivity)?.mPickTaskDetail?.settlement_category == 2) {
            return
        }
        // Each line appears only when its amount is above 0, so the fee list can be empty.
        val freightString = if (mDeliveryPrice > 0) getString(R.string.freight) + "&nbsp<font color='#Fe0000'>" +
                ParcelTextFormatter.getMoneyText(mDeliveryPrice) + "</font><br>" else ""
        val materialFee = if (mMaterialData != null && mMaterialData!!.materialPrice > 0) {
            getString(R.string.material_fee) + "&nbsp<font color='#Fe0000'>" +
                    ParcelTextFormatter.getMoneyText(mMaterialData!!.materialPrice) + "</font><br>"
        } else {
            ""
        }
        val insuranceFee = if (mInsuredPrice > 0) getString(R.string.value_insurance_feeincluding_vat_) + "&nbsp<font color='#Fe0000'>" +
                ParcelTextFormatter.getMoneyText(mInsuredPrice) + "</font><br>" else ""
        val codFeeString = if (mCodFee > 0) getString(R.string.codFee) + "(exc.vat)&nbsp<font color='#Fe0000'>" +
                ParcelTextFormatter.getMoneyText(mCodFee) + "</font><br>" else ""
        // The total adds insurance, delivery, COD fee, material and freight insurance and
        // subtracts the coupon: 5000 + 200 - 1000 = 4200, labelled as excluding VAT whenever a COD
        // fee exists.
        val totalString = if ((mMaterialData != null && mMaterialData!!.materialPrice > 0) || mInsuredPrice > 0 || mDeliveryPrice > 0 || mCodFee > 0 || freightInsureAmount > 0) {
            (if (mCodFee > 0) getString(R.string.excVatTotoal) else getString(R.string.totoal)) + "&nbsp<font color='#Fe0000'>" +
                    ParcelTextFormatter.getMoneyText((mInsuredPrice + mDeliveryPrice + mCodFee + (mMaterialData?.materialPrice
                             ?: 0)) + freightInsureAmount - mDiscountNumber) + "</font>"
        } else {
            ""
        }
        // The coupon line shows the deduction with a minus sign and adds a range note under it.
        val voucherFeeString = if (mDiscountNumber > 0) getString(R.string.discountDeduction) + "&nbsp<font color='#Fe0000'>-" +
                ParcelTextFormatter.getMoneyText(mDiscountNumber) + "</font><br>\n<font color='#c5c5c5'>" + _mActivity.getString(R.string.discountRange) + "</font><br>" else ""
        // Integer division drops the fraction: 2550 shows as 25.
        val remoteString = if (isUpCountry && mUpCountryAmount > 0) {
            "<font color='#c5c5c5'>*" + _mActivity.getString(R.string.remoteAreaHint) + mUpCountryAmount / 100 + " " + getString(R.string.th_unit) + "</font><br>"
        } else {
            ""
        }
        val freightInsureFee = if (freightInsureAmount > 0) getString(R.string.freightInsure) + "&nbsp<font color='#Fe0000'>" +
                ParcelTextFormatter.getMoneyText(freightInsureAmount) + "</font><br>" else ""
        // The lines are shown in a fixed order: freight, remote note, COD fee, material, freight
        // insurance, insurance, coupon, then the total.
        tvDetailFee.text = Html.fromHtml(freightString + remoteString + codFeeString + materialFee + freightInsureFee + insuranceFee + voucherFeeString + totalString)
    }

    /**
     * 未认证则去认证
     */
    protected fun toAuthentication(status: Int = 0) {
        val bundle = Bundle()
        bundle.putInt("approveState", status)
        // Missing profile fields are passed as null, and customerType falls back to 0.
        bundle.putString("customerId", (_mActivity as? PickupActivity)?.mPickupDetail?.profile_info?.client_id)
        bundle.putString("mobile", (_mActivity as? PickupActivity)?.mPickupDetail?.profile_info?.major_mobile)
        // 来源客户类型
        bundle.putInt("customerType", (_mActivity as? PickupActivity)?.mPickTaskDetail?.customer_type_category
                ?: 0)

        val intent = AnkoInternals.createIntent(requireActivity(), AuthenticationActivity::class.java,
                arrayOf("fragment_class_name" to AuthenticationIdCardFragment::class.java.canonicalName, "params" to bundle))
        // The authentication result comes back through the activity-result path under 401, not
        // through onFragmentResult.
        startActivityForResult(intent, 401)
    }

    override fun getLayoutRes(): Int {
        return R.layout.coutier_fill_form
    }

    /**
     * Empty hook; hintPrintAgain calls it when the user confirms with OK.
     */
    protected open fun startNewFill() {

    }

    override fun onDestroyView() {
        // Removal must happen before the view goes away, or the window's root would keep calling a
        // listener tied to the old codInput.
        keyboardScrollListener?.let { keyboardRootView?.viewTreeObserver?.removeOnGlobalLayoutListener(it) }
        keyboardScrollListener = null
        keyboardRootView = null
        super.onDestroyView()
    }

    private fun View.observeLayout(et: View) {
        // The extra scroll is the input's bottom minus the visible frame's bottom: with the input
        // at y 1500, 100 tall, and the visible bottom at 1200, the root scrolls by 400; a value of
        // 0 or less means it is already visible.
        this.viewTreeObserver.addOnGlobalLayoutListener {
            // 键盘弹出时滚动，使输入框可见
            val rect = Rect()
            this.getWindowVisibleDisplayFrame(rect)
            val location = IntArray(2)
            et.getLocationInWindow(location)
            val scrollHeight = location[1] + et.height - rect.bottom
            if (scrollHeight > 0) {
                this.scrollBy(0, scrollHeight)
            }
        }
    }

    /**
     * 判断点击坐标是否落在EditView上，如果不落在，则隐藏键盘
     *  不退出EditText, 而是将其setFocusable(false)
     */
    private fun isTouchOutsideEditText(v: View?, ev: MotionEvent): Boolean {
        // The box is built from the field's position in the window and compared with the event's
        // coordinates. Example: a field at (0, 1000) sized 300 by 100 gives the box 0..300 by
        // 1000..1100, so a touch at y 500 is outside, focus is dropped and true is returned.
        if (v != null && (v is EditText)) {
            val leftTop = intArrayOf(0, 0)
            //获取输入框当前的location位置
            v.getLocationInWindow(leftTop)
            val left = leftTop[0]
            val top = leftTop[1]
            val bottom = top + v.getHeight()
            val right = left + v.getWidth()
            val rect = Rect(left, top, right, bottom)
            if (!rect.contains(ev.x.toInt(), ev.y.toInt())) {
                v.setFocusable(false)
                v.setFocusableInTouchMode(true)
                return true
            }
        }
        return false
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Only ACTION_DOWN is inspected; other events and downs with no focused view pass straight
        // through.
        if (ev!!.action == MotionEvent.ACTION_DOWN) {
            if (_mActivity.currentFocus == null) {
                return super.dispatchTouchEvent(ev)
            }
            // When the tap falls outside the focused input, the keyboard is hidden and returning
            // true consumes the down, so that tap does not reach the view under it.
            if (isTouchOutsideEditText(_mActivity.currentFocus, ev)) {
                val inputManager = _mActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                val currentV = _mActivity.currentFocus
                inputManager.hideSoftInputFromWindow(currentV?.windowToken, 0)
                return true
            }
        }
        return super.dispatchTouchEvent(ev)
    }
}
