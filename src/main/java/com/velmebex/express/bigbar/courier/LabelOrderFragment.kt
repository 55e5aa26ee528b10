/*
 * Collects a parcel-label order and quotes its price. The inputs are item type, weight and size,
 * material, destination postal code, province flag, source and destination photos, COD, freight
 * insurance, declared-value insurance and speed. Photo, weight, material and ship-type changes go
 * through judgeSubmit, which enables submit and then calls calculatePrice. calculatePrice builds a
 * ParcelRateInput from the customer profile, stored user info and the views, then runs
 * CalculatePriceTask; the m-prefixed fee fields are shown as HTML by setPrice. Submitting builds a
 * QuickBody and passes it through dealWithOverweight, getSameParams and submitOrderId. Activity
 * and fragment results write photos, weights, materials and the chosen printer back into the
 * shared fields.
 */
package com.velmebex.express.bigbar.courier

import android.app.Activity
import android.app.DialogFragment
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Html
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.express.bigbar.adapter.DstPickAdapter
import com.velmebex.express.bigbar.adapter.SrcPickerAdapter
import com.velmebex.express.bluetooth.DeviceData
import com.velmebex.express.bluetooth.DeviceListActivity
import com.velmebex.express.configuration.ConfigurationReader
import com.velmebex.express.configuration.data.ConfigItem
import com.velmebex.express.courier.R
import com.velmebex.express.freight.FreightInsuranceDialog
import com.velmebex.express.freight.InsuranceLayout
import com.velmebex.express.insurance.SpeedLayout
import com.velmebex.express.pack.getStringReplaceWeight
import com.velmebex.express.parcel.data.QuickBody
import com.velmebex.express.permission.PermissionFragment
import com.velmebex.express.pickup.PickupActivity
import com.velmebex.express.reimbursement.imagepicker.GlideImageLoader
import com.velmebex.express.static_resource_lib.MaterialData
import com.velmebex.express.task.data.ParcelData
import com.velmebex.express.task.data.SHIP_ID
import com.velmebex.express.task.data.SlaResponseData
import com.velmebex.express.task.data.UserProfile
import com.velmebex.express.task.data.WeightData
import com.velmebex.express.user.UserDataServiceFileImpl
import com.velmebex.express.util.ParcelTextFormatter
import com.velmebex.core.util.prefs.PrefsUtils
import com.velmebex.pricing.ParcelRateInput
import com.velmebex.widget.dialog.LoadingDialog
import com.velmebex.widget.dialog.ProvinceDialog
import com.lzy.imagepicker.ImagePicker
import com.lzy.imagepicker.bean.ImageItem
import com.wildma.idcardcamera.camera.LitterCodeCameraActivity
import kotlin.jvm.internal.Ref
import kotlinx.android.synthetic.main.fragment_label_order.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.anko.alert
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import android.graphics.Rect
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.velmebex.express.bigbar.ImageDisplayActivity
import com.velmebex.express.bigbar.adapter.BasePickAdapter
import com.velmebex.express.permission.toTakePhotoWithPermissionCheck
import com.velmebex.express.print.PrintUtils
import com.velmebex.ids.R as ViewIds
import com.velmebex.widget.input.ClearImageEditText
import com.velmebex.widget.tabview.TabView
import org.jetbrains.anko.AnkoAsyncContext

/**
 * Open so a subclass can replace the submission chain; submitOrderId, getSameParams and
 * dealWithOverweight are all open and call one another in that reverse order.
 */
open class LabelOrderFragment : PermissionFragment() {

    //重量尺寸
    var mWeightData: WeightData? = null
    //物料类型
    var mMaterialData: MaterialData? = null
    //寄件物品类型
    var mItemType: ConfigItem? = null
    //到远程偏僻区越界费用
    var mUpCountryAmount: Int = 0
    //是否是偏远地区
    var isUpCountry: Boolean = false
    //是否是越界
    var mIsOverWeightStatus: Int = 0
    //使用的邮编
    var mPostal: String? = null

    /**
     * Passed with mMinWeight and mIsOverWeightStatus to getStringReplaceWeight to build the
     * overweight message.
     */
    var mMaxWeight: Int? = null

    var mMinWeight: Int? = null
    //底部显示的快件费用 (包裹 + 寄件包裹价格 大于 0时需要显示)
    var mParcelFee: Int = 0
    //COD费用
    var mCodFee: Int = 0
    //底部显示的保价费用
    var mInsurance: Int = 0
    //折扣费用
    var mDiscountFee: Int = 0

    /**
     * Freight insurance fee; it adds to the total, and a positive value alone is enough to show
     * the total line.
     */
    var mFreightInsureNumber: Int = 0
    //用户的Profile
    var mUserProfile: UserProfile? = null
    //可报价
    var isEstimate: Boolean = true

    /**
     * Set together with mUserProfile to the same profile in initView; stays null when the host is
     * not PickupActivity or has no profile_info, in which case submit falls back to
     * phoneNumberText and customer type 0.
     */
    var customerInfo: UserProfile? = null

    /**
     * The same list object is handed to the source adapter, and picker results are written into it
     * in place with clear and addAll, so the adapter and this field stay in sync.
     */
    var mSrcSelectedPhotos = ArrayList<ImageItem>()

    var mDstSelectionPhotos = ArrayList<ImageItem>()

    //折扣规则
    var mPriceRule: String = UserDataServiceFileImpl.getInstance().userInfo!!.price_rule_case.standard_price_rule
    val storePriceRule: String? = UserDataServiceFileImpl.getInstance().userInfo!!.price_rule_case.store_price_rule
    var mStoreSpeedPriceRule: String? = UserDataServiceFileImpl.getInstance().userInfo!!.price_rule_case.store_speed_price_rule

    /**
     * Destination district and city are copied into the rate input only when both are non-null.
     */
    var mDistrictCode: String? = null
    var mCityCode: String? = null

    var parcelData: ParcelData? = null

    /**
     * A null amount turns COD off in the rate input even for a COD-enabled customer.
     */
    var mCodNumber: Int? = null
    var phoneNumberText: String? = null

    var mSpeedData: SlaResponseData? = null

    /**
     * Last step of submission; empty here, so nothing is sent unless a subclass overrides it.
     */
    open fun submitOrderId(loadingDialog: LoadingDialog, quickBody: QuickBody) {

    }

    /**
     * Shows a non-cancelable loading dialog and runs ChangeParcelPrintTask in the lifecycle scope,
     * handing it the dialog; reached from checkLinkAndBlueIsOpen when no parcelData is held, with
     * the parcel code as the id.
     */
    fun changeParcelPrint(parcelId: String) {
        val loadingDialog = LoadingDialog(_mActivity)
        loadingDialog.setCancelable(false)
        loadingDialog.show()
        lifecycleScope.launchWhenCreated {
            ChangeParcelPrintTask(this@LabelOrderFragment, parcelId, loadingDialog).run()
        }
    }

    fun getSpeedData(orderId: String) {
        lifecycleScope.launchWhenCreated {
            requestSpeedData(this@LabelOrderFragment, orderId)
        }
    }

    /**
     * Appends an asterisk to each required label and colors only that last character: for a label
     * of length n the span covers [n-1, n).
     */
    fun setRequiredFieldHints() {
        packCodeID.tvName.apply {
            val hint = SpannableStringBuilder("${getString(R.string.parcelCode)}*")
            hint.setSpan(ForegroundColorSpan(Color.parseColor("#fe0000")), hint.length - 1, hint.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            text = hint
        }
        typeChoose.tvName.text =
                SpannableStringBuilder("${getString(R.string.item_type)}*").apply {
                    setSpan(
                            ForegroundColorSpan(Color.parseColor("#fe0000")),
                            length - 1,
                            length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }

        chooseWeight.tvName.text =
                SpannableStringBuilder("${getString(R.string.weigh_and_size)}*").apply {
                    setSpan(
                            ForegroundColorSpan(Color.parseColor("#fe0000")),
                            length - 1,
                            length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }

        takePhotoHint.text =
                SpannableStringBuilder("${getString(R.string.photo)}*").apply {
                    setSpan(
                            ForegroundColorSpan(Color.parseColor("#fe0000")),
                            length - 1,
                            length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }

        bgAddress.tvName.text =
                SpannableStringBuilder("${getString(R.string.destinationPostal)}*").apply {
                    setSpan(
                            ForegroundColorSpan(Color.parseColor("#fe0000")),
                            length - 1,
                            length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
    }

    /**
     * Three-way check before printing. Bluetooth off starts the enable request with 1003, and
     * onActivityResult re-runs this check on RESULT_OK. A connected printer prints parcelData if
     * present, or else calls changeParcelPrint with the parcel code. Otherwise the device list
     * opens with 12321, and the picked device is stored before this check runs again.
     */
    fun checkLinkAndBlueIsOpen() {
        var mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        if (!mBluetoothAdapter.isEnabled) {
            startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1003)
        } else if (ConfigurationReader.isConnect()) {
            parcelData?.let {
                printOrder(it)
            } ?: apply {
                var text = packCodeID.tvMiddle.text.toString()
                changeParcelPrint(text)
            }
        } else {
            startActivityForResult(Intent(context, DeviceListActivity::class.java), 12321)
        }
    }

    /**
     * The tag lookup keeps repeated taps on the agreement link from stacking several dialogs.
     */
    fun showFreightInsureDialog() {
        if (_mActivity.fragmentManager.findFragmentByTag("dialog_fragment") == null) {
            val dialog: DialogFragment = FreightInsuranceDialog()
            dialog.show(_mActivity.fragmentManager, "dialog_fragment")
        }
    }

    /**
     * Only a PickupActivity host with profile_info fills the customer fields; the rest of the
     * setup runs for any host.
     */
    fun initView() {
        (_mActivity as? PickupActivity)?.let {
            var pickupDetail = it.mQuickPickupDetail
            if (pickupDetail?.profile_info != null) {
                val info = pickupDetail?.profile_info!!
                mUserProfile = info
                customerName.tvMiddle.text = info.major_mobile + "(" + getString(R.string.unRegisterUser) + ")"
                phoneNumberText = info.major_mobile
                customerInfo = info
                // INVISIBLE keeps the COD row's space, while the address row below is removed from
                // layout with GONE.
                codDisplay.visibility =
                        if (info.cod_enabled) View.VISIBLE else View.INVISIBLE
                addressChooseLine.visibility =
                        if (info.cod_enabled) View.VISIBLE else View.GONE

                // Category 2 shows name and client id; any other or null category shows the mobile
                // number with the category text.
                customerName.tvMiddle.text =
                        when (info.customer_type_category?.toInt()) {
                            2 -> "${info.name}(${info.client_id})"
                            else -> "${info.major_mobile}(${info.customer_type_category_text})"
                        }

                phoneNumberText = info.major_mobile

                // An empty profile rule keeps the rule read from user info.
                info.price_rule?.let {
                    if (it.isNotEmpty()) {
                        mPriceRule = it
                    }
                }

                _insurance_layout
                        .setDiscoutRate(info.insure_rate, info.insure_category,
                                info.insure_declare_maximum, info.insure_minimum)

                if (!TextUtils.isEmpty(info.speed_price_rule)) {
                    mStoreSpeedPriceRule = info.speed_price_rule
                }
                _speed_layout.setSpeedIsEnable(mPostal, mUserProfile?.speed_enabled)
            }
        }

        // The store rule wins unless the customer uses its own price; with no customer,
        // use_self_price counts as false, so a non-empty store rule always replaces mPriceRule.
        storePriceRule?.let {
            if (it.isNotEmpty()) {
                if (!(customerInfo?.use_self_price ?: false)) {
                    mPriceRule = it
                }
            }
        }

        //初始化资源图片选择器
        srcRecyclerView.layoutManager = GridLayoutManager(context, 4, RecyclerView.VERTICAL, false)
        // Both grids use 4 columns; the isDisplay argument, defaulting to false, is passed to each
        // adapter.
        srcRecyclerView.adapter = SrcPickerAdapter().apply {
            setImages(arrayListOf())
            setIsDisplay(arguments?.getBoolean("isDisplay", false) ?: false)
        }
        srcRecyclerView.addItemDecoration(ListRightSpacingDecoration())

        //初始化目标图片选择器
        dstRecyclerView.layoutManager = GridLayoutManager(context, 4, RecyclerView.VERTICAL, false)
        dstRecyclerView.adapter = DstPickAdapter().apply {
            setImages(arrayListOf())
            setIsDisplay(arguments?.getBoolean("isDisplay", false) ?: false)
        }
        dstRecyclerView.addItemDecoration(RightSpacingDecoration())

        //初始化包裹ID
        arguments?.getString("orderId")?.let {
            packCodeID.tvMiddle.text = it
        }

        freightInsureView.visibility = View.VISIBLE
        _insurance_layout.visibility = View.VISIBLE
        // The builder prepends a space, so a position i in message is i+1 in the builder. Example:
        // with message "A\n read XY now" and agreement "XY", index is 8, the builder has length 15
        // and the hint has length 11. The first span covers [4,9) "read ", the clickable span
        // covers [9,11) "XY", and the second color span covers [11,15) " now".
        val message = "${getString(R.string.freightInsure)}\n ${getString(R.string.freightInsureAgreementHint)}"
        val index = message.indexOf(getString(R.string.freightInsureAgreement))
        freightInsureHint.text =
                SpannableStringBuilder(" $message").apply {
                    setSpan(
                            ForegroundColorSpan(Color.parseColor("#666666")),
                            length - getString(R.string.freightInsureAgreementHint).length,
                            index + 1,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    // A null color leaves the link color from ClickableSpan's default drawing in
                    // place.
                    var color = if (!_mActivity.isFinishing) {
                        _mActivity?.resources?.getColor(R.color.color_169b)
                    } else {
                        null
                    }
                    setSpan(
                            ForegroundColorSpan(Color.parseColor("#666666")),
                            index + 1 + getString(R.string.freightInsureAgreement).length,
                            length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    setSpan(
                            InsuranceHintSpan(color, this@LabelOrderFragment, index),
                            index + 1,
                            index + getString(R.string.freightInsureAgreement).length + 1,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }

        // Without LinkMovementMethod the TextView does not deliver taps to the ClickableSpan.
        freightInsureHint.movementMethod = LinkMovementMethod.getInstance()

        _speed_layout.setOnChangeListener(CalculatePriceListener())
    }

    /**
     * All eight conditions must hold at once: type, weight, barcode, parcel code, a checked
     * ship-type radio, at least one photo in each list, and a postal code. Submit passes false so
     * tapping it does not trigger a new quote.
     */
    fun judgeSubmit(isCalculate: Boolean = true) {
        quicklyPickSubmit?.apply {
            isEnabled = mItemType != null
                    && mWeightData != null
                    && !barCode.text.toString().trim().isNullOrEmpty()
                    && !packCodeID.tvMiddle.text.toString().isNullOrEmpty()
                    && chooseAddress.checkedRadioButtonId != -1
                    && mSrcSelectedPhotos.isNotEmpty()
                    && mDstSelectionPhotos.isNotEmpty()
                    && !mPostal.isNullOrEmpty()
        }
        if (isCalculate) {
            calculatePrice()
        }
    }

    /**
     * For a customer whose client id matches SHIP_ID or "AA0217", or whose settlement_category is
     * 2, feeView is left unchanged.
     */
    fun setPrice() {
        if (SHIP_ID.equals(customerInfo?.client_id, true) ||
                "AA0217".equals(customerInfo?.client_id, true) ||
                customerInfo?.settlement_category == 2) {

        } else {
            // Each fee line is emitted only when its amount is positive, so a zero fee leaves no
            // empty row.
            val freight = if (mParcelFee > 0) "${getString(R.string.freight)}&nbsp<font color='#Fe0000'>${ParcelTextFormatter.getMoneyText(
                    mParcelFee
            )}</font><br>" else ""
            val beyond = if (isUpCountry && mUpCountryAmount > 0) "<font color='#c5c5c5'>*${_mActivity.getString(
                    R.string.remoteAreaHint
            )}${mUpCountryAmount / 100} ${getString(R.string.th_unit)}</font><br>" else ""
            val material = mMaterialData?.let {
                if (it.materialPrice > 0)
                    "${getString(R.string.material_fee)}&nbsp<font color='#Fe0000'>${ParcelTextFormatter.getMoneyText(
                            mMaterialData!!.materialPrice
                    )}</font><br>" else ""
            } ?: ""
            val cod =
                    if (mCodFee > 0) "${getString(R.string.codFee)}(exc.vat)&nbsp<font color='#Fe0000'>${ParcelTextFormatter.getMoneyText(
                            mCodFee
                    )}</font><br>" else ""
            val freightInsure = if (mFreightInsureNumber > 0) "${getString(R.string.freightInsure)}&nbsp<font color='#Fe0000'>${ParcelTextFormatter.getMoneyText(
                    mFreightInsureNumber
            )}</font><br>" else ""
            val insurance = if (mInsurance > 0) "${getString(R.string.value_insurance_feeincluding_vat_)}&nbsp<font color='#Fe0000'>${ParcelTextFormatter.getMoneyText(
                    mInsurance
            )}</font><br>" else ""

            val discount = if (mDiscountFee > 0) "${getString(R.string.discountDeduction)}&nbsp<font color='#Fe0000'>-${ParcelTextFormatter.getMoneyText(
                    mDiscountFee
            )}</font><br>\n<font color='#c5c5c5'>${_mActivity.getString(
                    R.string.discountRange
            )}</font><br>" else ""

            // The total is hidden when parcel, COD, material and freight insurance fees are all
            // non-positive, even if insurance is positive. Example: parcel 3000, material 500, COD
            // 200, freight insurance 100, discount 400 and insurance 0 give 3000+500+200+100-400+0
            // = 3400.
            val total = if (mParcelFee <= 0
                    && mCodFee <= 0
                    && (mMaterialData == null || (mMaterialData?.materialPrice
                            ?: 0) <= 0)
                    && mFreightInsureNumber <= 0) {
                ""
            } else {
                "${getString(if (mCodFee > 0) R.string.excVatTotoal else R.string.totoal)}&nbsp<font color='#Fe0000'>${ParcelTextFormatter.getMoneyText(
                        (mMaterialData?.let {
                            it.materialPrice + mParcelFee
                        } ?: mParcelFee) + mCodFee + mFreightInsureNumber - mDiscountFee + mInsurance)}</font>"
            }

            // Line order on screen: freight, remote-area note, COD, material, freight insurance,
            // insurance, discount, total.
            val content = "$freight" +
                    "$beyond" +
                    "$cod" +
                    "$material" +
                    "$freightInsure" +
                    "$insurance" +
                    "$discount" +
                    "$total"

            // Converts the font and br tags built above into styled text.
            feeView.text = Html.fromHtml(content)
        }
    }

    /**
     * Rebuilds a WeightData with width and length defaulting to 0 before formatting; with no
     * weight data the label is cleared.
     */
    fun setViewData() {
        chooseWeight?.apply {
            tvMiddle?.text = mWeightData?.let {
                ParcelTextFormatter.getWeightAndSize(
                        WeightData(
                                it.weight,
                                it.height,
                                it.width ?: 0,
                                it.length ?: 0
                        )
                )
            }
                    ?: kotlin.run {
                        ""
                    }
        }

        typeChoose?.apply {
            tvMiddle?.text = mItemType?.text ?: ""
        }
    }

    /**
     * Order matters here. initView must install the adapters before initListener casts them, and
     * listeners are attached only after resume, once the category list has loaded.
     */
    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        setRequiredFieldHints()
        initView()
        lifecycleScope.launchWhenResumed {
            initListener()
        }
        initImagePicker()
    }

    /**
     * Configures the shared ImagePicker singleton with one image per pick; PhotoItemClickListener
     * raises the limit before a destination pick.
     */
    fun initImagePicker() {
        ImagePicker.getInstance().apply {
            imageLoader = GlideImageLoader()
            isShowCamera = true
            isCrop = false
            selectLimit = 1
            outPutX = 1330
            outPutY = 1000
        }
    }

    /**
     * Reads the article_category list on the IO dispatcher, using an empty list when it is null;
     * clicks made before this finishes reach no listener. needCheckOrigin is one shared flag,
     * starting false, handed to TypeClickListener.
     */
    suspend fun initListener() {
        val list = withContext(Dispatchers.IO) { ConfigurationReader.instance().getConfigItemListFromJson("article_category")?.toMutableList() ?: mutableListOf() }
        val needCheckOrigin = Ref.BooleanRef()
        needCheckOrigin.element = false
        typeChoose.setOnClickListener(TypeClickListener(this, list, needCheckOrigin))
        chooseWeight.setOnClickListener(WeightInputClickListener(this))
        chooseMaterial.setOnClickListener(LabelOrderMaterialClickListener(this))
        bgAddress.setOnClickListener(PostalClickListener(this))
        (srcRecyclerView.adapter as SrcPickerAdapter).setOnItemClickListener(LabelImageItemClickListener(this))
        (dstRecyclerView.adapter as DstPickAdapter).setOnItemClickListener(PhotoItemClickListener())
        quicklyPickSubmit.setOnClickListener(QuickSubmitClickListener())
        chooseAddress.setOnCheckedChangeListener(ShipTypeCheckListener())
        inputReceiverName.addTextChangedListener(SubmitTextWatcher(this))
        codDisplay.setOnClickListener(CodDialogClickListener(this))
        printParcel.setOnClickListener(BlueCheckClickListener(this))
        freightInsureCheck.setOnTouchListener(FreightInsureTouchListener(this))
        freightInsureCheck.setOnCheckedChangeListener(CalculatePriceCheckListener(this))
        _insurance_layout.setOnTouchListener(LabelOrderInsuranceTouchListener(this))
        _insurance_layout.setOnChangeListener(InsuranceChangeListener(this))
    }

    /**
     * When same_province is already 1, same_province_v2 is set to 0 and the order goes straight to
     * submitOrderId; otherwise sameProvinceRequest runs first in the lifecycle scope.
     */
    open fun getSameParams(loadingDialog: LoadingDialog, quickBody: QuickBody) {
        if (quickBody.same_province == 1) {
            quickBody.same_province_v2 = 0
            submitOrderId(loadingDialog, quickBody = quickBody)
        } else {
            lifecycleScope.launchWhenCreated {
                sameProvinceRequest(this@LabelOrderFragment, quickBody, loadingDialog)
            }
        }
    }

    /**
     * Only the fall-through branch shows the loading dialog before continuing. Status 2 hands the
     * decision to DealWithOverweightAlert, and status 3 shows the message with a single
     * acknowledge button and goes no further.
     */
    open fun dealWithOverweight(loadingDialog: LoadingDialog, quickBody: QuickBody) {
        var value = getStringReplaceWeight(mIsOverWeightStatus, mMinWeight, mMaxWeight)
        when (mIsOverWeightStatus) {
            2 -> {
                //补交差价：
                requireActivity().alert(DealWithOverweightAlert(this, value, loadingDialog, quickBody)).show()
            }
            3 -> {
                requireActivity().alert {
                    message = value
                    positiveButton(requireActivity().getString(R.string.iKnown)) {
                    }
                }.show()
            }
            else -> {
                loadingDialog.show()
                getSameParams(loadingDialog, quickBody)
            }
        }
    }

    fun checkInProvince(checkIn: Boolean) {
        ProvinceDialog(_mActivity, ProvinceChoiceListener(this), checkIn)
    }

    /**
     * Clearing mWeightData makes judgeSubmit and calculatePrice treat weight as missing until it
     * is chosen again.
     */
    fun cleanSelectUI() {
        mWeightData = null
        chooseWeight.tvMiddle.text = ""
        quicklyPickSubmit.isEnabled = false
    }

    /**
     * 报价计算
     */
    fun calculatePrice() {
        //当前界面未初始化或者已初始化但是不可报价
        if (isDetached || !isAdded || !isEstimate || mUserProfile?.client_type_category == 4) {
            return
        }

        val input = ParcelRateInput()

        if (mWeightData == null) {
            return
        }

        inProvince ?: return

        customerInfo?.let {
            input.clientGrade = it.client_grade
            // The customer's own discount rate applies only when there is no store rule or the
            // customer uses its own price; otherwise the rate is 0, so the store rule's pricing is
            // not discounted twice.
            input.discountRate = if (storePriceRule.isNullOrEmpty() || customerInfo?.use_self_price == true)
                it.discount_rate else 0
            input.codEnabled = it.cod_enabled
            input.codPoundageMinimum = it.cod_poundage_minimum
            input.codPoundageRate = it.cod_poundage_rate
            input.codUniformAmount = it.cod_uniform_amount
            input.codSettlementCategory = it.cod_settlement_category
            input.weighingCategory = it.weighing_category
            input.excludeUpcountryEnabled = it.exclude_upcountry_enabled

            input.speedClientGrade = it.speed_client_grade
            input.speedDiscountRate = it.speed_discount_rate
            input.customerTypeCategory = it.customer_type_category
            input.restricted = it.restricted
            input.insureDeclareValue = it.insure_declare_maximum
            input.insureMinimum = it.insure_minimum
            input.volumeWeightRestrict = it.volume_weight_restrict
            input.weightOrLwhRestrict = it.weight_or_lwh_restrict
        }

        val user = UserDataServiceFileImpl.getInstance().userInfo!!
        input.storeProvinceCode = user.store_province_code
        input.dstProvinceCode = "TH00"

        var insurance = _insurance_layout

        // When insurance is enabled, the declared value from the layout overrides the profile
        // maximum set above; when it is off, the profile maximum stays and the rate is 0.
        if (insurance.getIsEnable()) {
            input.insured = true//勾选上 为true
            input.insureDeclareValue = insurance.declaredValue
            input.insureRate = customerInfo?.insure_rate
        } else {
            input.insured = false//无价保的情况 全部为0
            input.insureRate = 0
        }

        input.weight = mWeightData!!.weight
        input.length = mWeightData!!.length
        input.width = mWeightData!!.width
        input.height = mWeightData!!.height

        //true:省内 ;false:省外
        input.sameProvince = inProvince.isChecked
        input.materialCategory = mMaterialData?.materialId
        // The postal code is sent only when it has exactly 5 characters; any other length sends
        // null.
        input.dstPostalCode = if (!bgAddress.tvMiddle.text.isNullOrEmpty() && bgAddress.tvMiddle.text.length == 5)
            bgAddress.tvMiddle.text.toString() else null

        mCodNumber?.let { input.codAmount = it } ?: apply { input.codEnabled = false }

        input.freightInsureEnabled =
                (mWeightData != null && freightInsureCheck.isChecked)

        // 2 selects the fast service and 1 the standard one, matching the values used on submit.
        input.expressCategory = if (_speed_layout.isChecked()) 2 else 1

        input.restrictedRuleString =
                PrefsUtils.getCustomAppProfile("restrict_rule")
        if (mCityCode != null && mDistrictCode != null) {
            input.dstDistrictCode = mDistrictCode!!
            input.dstCityCode = mCityCode!!
        }
        // The task runs in the lifecycle scope, so it is tied to this fragment's lifecycle.
        lifecycleScope.launchWhenCreated {
            CalculatePriceTask(this@LabelOrderFragment, input).run()
        }
    }

    /**
     * Maps calculator error codes 1 to 9 to specific messages; 10 and any unknown code share the
     * generic message.
     */
    fun handleRateCaculatorException(errorCode: Int) {
        val messageResId = when (errorCode) {
            1 -> {
                R.string.hintInputSendAddress
            }
            2 -> {
                R.string.hintInputCollectAddress
            }
            3 -> {
                R.string.weight_less1
            }
            4 -> {
                R.string.material_type_wrong
            }
            5 -> {
                R.string.product_type_wrong
            }
            6 -> {
                R.string.insure_number_wrong
            }
            7 -> {
                R.string.size_have_null
            }
            8 -> {
                R.string.size_have_less0
            }
            9 -> {
                R.string.sizeOutRange
            }
            10 -> {
                R.string.retacaculator_exception
            }
            else -> {
                R.string.retacaculator_exception
            }
        }
        Toast.makeText(requireActivity(), messageResId, Toast.LENGTH_SHORT).show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Checked before the data null test because the Bluetooth enable request returns no data.
        if (requestCode == 1003 && resultCode == Activity.RESULT_OK) {
            this.checkLinkAndBlueIsOpen()
        }
        if (data != null) {
            // Source camera result: a null or empty path is ignored, and otherwise the photo is
            // appended and submit is rechecked.
            if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
                val imagePath = data.getStringExtra("image_path")
                if (imagePath == null || imagePath.isEmpty()) {
                } else {
                    val item = ImageItem()
                    item.path = imagePath
                    mSrcSelectedPhotos.add(item)
                    (srcRecyclerView.adapter as SrcPickerAdapter).setImages(mSrcSelectedPhotos)
                    judgeSubmit()
                }
            }
            // The picker's back result carries the full kept list. Existing items with a matching
            // path are reused, and absent ones are dropped. Example: existing [a,b,c] and returned
            // [a,c] gives [existing a, existing c]. A missing extra returns from the whole method,
            // skipping the branches below.
            if (resultCode == ImagePicker.RESULT_CODE_BACK && requestCode == 2) { //选择的图片返回
                //添加图片返回
                val images =
                        data.getSerializableExtra("extra_image_items") as? ArrayList<*>
                                ?: return
                val newData: MutableList<ImageItem> = mutableListOf()
                images.forEach {
                    var imageItem = it as ImageItem
                    mSrcSelectedPhotos.forEach {
                        if (it.path == imageItem.path) {
                            imageItem = it
                        }
                    }
                    newData.add(imageItem)
                }
                mSrcSelectedPhotos.clear()
                mSrcSelectedPhotos.addAll(newData)
                (srcRecyclerView.adapter as SrcPickerAdapter).setImages(mSrcSelectedPhotos)
                judgeSubmit()
            }
            // Destination camera result, requested through toTakePhoto with 6.
            if (requestCode == 6 && resultCode == Activity.RESULT_OK) {
                val imagePath = data.getStringExtra("image_path")
                val item = ImageItem().apply { path = imagePath }
                mDstSelectionPhotos.add(item)
                (dstRecyclerView.adapter as DstPickAdapter).setImages(mDstSelectionPhotos)
                judgeSubmit()
            }
            if (resultCode == ImagePicker.RESULT_CODE_BACK && requestCode == 7) { //选择的图片返回
                //添加图片返回
                val images =
                        data.getSerializableExtra("extra_image_items") as? ArrayList<*>
                                ?: return
                val newData: MutableList<ImageItem> = mutableListOf()
                images.forEach {
                    var imageItem = it as ImageItem
                    mDstSelectionPhotos.forEach {
                        if (it.path == imageItem.path) {
                            imageItem = it
                        }
                    }
                    newData.add(imageItem)
                }
                mDstSelectionPhotos.clear()
                mDstSelectionPhotos.addAll(newData)
                (dstRecyclerView.adapter as DstPickAdapter).setImages(mDstSelectionPhotos)
                judgeSubmit()
            }

            // A valid WeightData replaces the current one, updates the label and requotes.
            if (resultCode == Activity.RESULT_OK && requestCode == 5) {
                (data.extras?.getSerializable("weightData") as? WeightData)?.let {
                    mWeightData = it
                    chooseWeight.tvMiddle.text = ParcelTextFormatter.getWeightAndSize(it)
                    judgeSubmit()
                }
            }
            // Stores the chosen printer's name and address, then repeats the Bluetooth and
            // connection check, which now prints.
            if (requestCode == 12321 && resultCode == Activity.RESULT_OK) {
                val address = data.extras?.getSerializable(DeviceListActivity.EXTRA_DEVICE_ADDRESS) as? DeviceData
                address?.let {
                    ConfigurationReader.updateBt(it.name, it.address)
                    checkLinkAndBlueIsOpen()
                }
            }
        }
    }

    /**
     * For request 4, forgive_material clears the material and a new materialdata replaces it; with
     * neither, the old material stays. Request 1005 only turns beneficiary off.
     */
    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 4) {
                if (data != null) {
                    mMaterialData = if (data.getBoolean("forgive_material")) null else mMaterialData
                    val material = data.getSerializable("materialdata")
                    if (material != null) {
                        mMaterialData = material as MaterialData
                    }
                    judgeSubmit()
                    chooseMaterial.tvMiddle.text = if (mMaterialData == null) "" else mMaterialData!!.materialText
                }
            } else if (requestCode == 1005) {
                mUserProfile?.beneficiary_enabled = false
            }
        }
    }

    /**
     * Printing runs off the main thread through doAsync; the dialog is closed from PrintOrderTask.
     */
    fun printOrder(parcelData: ParcelData) {
        val loadingDialog = LoadingDialog(_mActivity)
        loadingDialog.setMessage(getString(R.string.link_printer))
        loadingDialog.setCancelable(false)
        loadingDialog.show()
        doAsync(task = PrintOrderTask(parcelData, loadingDialog))
    }

    /**
     * Opens the first missing required input in the order type, weight, postal code by simulating
     * a click, so only one prompt appears per call.
     */
    fun toInputInfo() {
        if (mItemType == null) {
            typeChoose.performClick()
            return
        }
        if (mWeightData == null) {
            chooseWeight.performClick()
            return
        }
        if (mPostal == null) {
            bgAddress.performClick()
            return
        }
    }

    /**
     * Request code 6 opens the camera for the destination photo with take_type 1; every other code
     * except -1 uses take_type 2 and the source hint. The same code routes the result in
     * onActivityResult.
     */
    override fun toTakePhoto(requestCode: Int) {
        if (requestCode == -1) return
        val intent = Intent(context, LitterCodeCameraActivity::class.java)
        if (requestCode == 6) {
            intent.putExtra("take_type", 1)
            intent.putExtra("takePhotoHint", getString(R.string.dstTakePhotoHint))
        } else {
            intent.putExtra("take_type", 2)
            intent.putExtra("takePhotoHint", getString(R.string.srcTakePhotoHint))
        }
        startActivityForResult(intent, requestCode)
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_label_order
    }

    /**
     * The button is disabled at once to block double taps. judgeSubmit(false) can re-enable it
     * when all fields are set, so it is disabled again. The !! reads of type, weight and postal
     * code rely on judgeSubmit having required them for the button to be enabled.
     */
    inner class QuickSubmitClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            val quicklyPickSubmit = requireView().findViewById<TextView>(ViewIds.id.quicklyPickSubmit)
            quicklyPickSubmit.isEnabled = false
            var loadingDialog = LoadingDialog(_mActivity)
            loadingDialog.setCancelable(false)

            judgeSubmit(false)
            quicklyPickSubmit.isEnabled = false

            val clientId = customerInfo?.client_id

            // With no customer profile, the phone number from initView is required and
            // dereferenced with !!.
            val mobile = customerInfo?.major_mobile ?: phoneNumberText!!

            val ticketPickupId: Int? = (_mActivity as PickupActivity).mQuickPickupDetail?.ticket_pickup_id
            val cabinetPacCode = requireView().findViewById<TabView>(ViewIds.id.packCodeID).tvMiddle.text.toString()


            val inputReceiverName = requireView().findViewById<ClearImageEditText>(ViewIds.id.inputReceiverName)
            // strip zero-width characters from the receiver name
            var receiverName = if (inputReceiverName.text.isNullOrEmpty()) null else inputReceiverName.text.toString().trim().replace(Regex("\\u200B"), "").replace(Regex("\\u200C"), "").replace("\u200D", "")

            val feeSkuId = mItemType!!.id.toInt()
            val feeSpecificationId = mMaterialData?.materialId
            val chooseAddressRadioGroup = requireView().findViewById<RadioGroup>(ViewIds.id.chooseAddress)
            val inProvinceRadioBtn = requireView().findViewById<RadioButton>(ViewIds.id.inProvince)
            val srcPro =  chooseAddressRadioGroup.checkedRadioButtonId == inProvinceRadioBtn.id
            // 1 when the in-province radio is checked, else 0, matching inProvince.isChecked used
            // in the quote.
            val withinProvinceFlag = if (srcPro) 1 else 0

            val itemWeight = mWeightData!!.weight
            val height = mWeightData!!.height
            val width = mWeightData!!.width
            val length = mWeightData!!.length

            val codAmount: Int? = mCodNumber
            //客户类型
            val customerType = if (customerInfo == null) 0 else customerInfo!!.customer_type_category!!

            val postal = mPostal!!

            val quickCheckBox = requireView().findViewById<CheckBox>(ViewIds.id.freightInsureCheck)
            val isInsured: Boolean = quickCheckBox.isChecked
            //保价
            val insuranceLayout = requireView().findViewById<InsuranceLayout>(ViewIds.id._insurance_layout)
            val insurance: Boolean = insuranceLayout.getIsEnable()
            // An unset declared value is sent as 0.
            val insuranceVal: Int = insuranceLayout.declaredValue ?: 0

            //1:标准时效，2:快速时效
            val timeAging = if (requireView().findViewById<SpeedLayout>(ViewIds.id._speed_layout).isChecked()) {
                2
            } else {
                1
            }
            val parcel = QuickBody(clientId, mobile, ticketPickupId, cabinetPacCode, receiverName, feeSkuId, feeSpecificationId, withinProvinceFlag, itemWeight, height, width, length,
                codAmount, customerType, null, null, "", null, postal, isInsured, insurance, insuranceVal,
                express_category = timeAging)

            // The loading dialog is not shown yet; dealWithOverweight shows it only when
            // submission proceeds.
            dealWithOverweight(loadingDialog, parcel)
        }
    }


    /**
     * Adds a right gap of dimen10 after every source thumbnail.
     */
    private inner class ListRightSpacingDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            position: Int,
            parent: RecyclerView
        ) {
            super.getItemOffsets(outRect, position, parent)
            outRect.right = this@LabelOrderFragment.resources.getDimension(R.dimen.dimen10)
                .toInt()
        }
    }

    /**
     * Clicking the agreement phrase opens the freight insurance dialog. The custom color is
     * applied only while the fragment still has its view and the hint TextView, and the underline
     * is always removed.
     */
    private inner class InsuranceHintSpan(val color: Int?, val bean: LabelOrderFragment, pos: Int) : ClickableSpan() {
        override fun onClick(widget: View) {
            bean.showFreightInsureDialog()
        }

        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            bean.view?.findViewById<TextView>(ViewIds.id.freightInsureHint)?.let {
                color?.let {
                    ds.color = color
                }
                ds.isUnderlineText = false
            }
        }
    }

    /**
     * Position -1 is the add cell. The picker limit becomes 3 minus the current count, so with one
     * photo two more can be picked. Request 0x06 reaches the destination branch of toTakePhoto,
     * and 0x07 returns through the picker-back branch in onActivityResult.
     */
    private inner class PhotoItemClickListener : BasePickAdapter.ImageItemClickListener {
        override fun onItemClick(view: View, position: Int) {

            if (position == -1) {
                //检测权限
                ImagePicker.getInstance().setSelectLimit(3 - mDstSelectionPhotos.size)
                this@LabelOrderFragment.toTakePhotoWithPermissionCheck(0x06)


            } else {
                val groupPackage = arguments?.getBoolean("isDisplay", false)

                val intent = Intent(_mActivity, ImageDisplayActivity::class.java)
                intent.putExtra("extra_image_items", mDstSelectionPhotos)
                intent.putExtra("selected_image_position", position)
                intent.putExtra("extra_from_items", true)
                intent.putExtra("isDisplay", groupPackage ?: false)
                this@LabelOrderFragment.startActivityForResult(intent, 0x07)

            }

        }
    }


    /**
     * Passed to doAsync as the task body; any print exception is swallowed and the dialog is
     * always dismissed on the UI thread.
     */
    private inner class PrintOrderTask(private val parcelData: ParcelData, private val dialog: LoadingDialog) : (AnkoAsyncContext<LabelOrderFragment>) -> Unit {
        override fun invoke(asyncContext: AnkoAsyncContext<LabelOrderFragment>) {
            try {
                PrintUtils.instance.printT3Parcel(parcelData)
            } catch (e: Exception) {
                // print failures are ignored; the dialog is dismissed either way
            } finally {
                asyncContext.uiThread {
                    dialog.dismiss()
                }
            }
        }

    }

    /**
     * Toggling the speed option requotes, because the express category in the input depends on it.
     */
    private inner class CalculatePriceListener: SpeedLayout.CheckChange {
        override fun change() {
            calculatePrice()
        }

    }

    /**
     * A province change changes sameProvince in the input, so it rechecks submit and requotes.
     */
    private inner class ShipTypeCheckListener : RadioGroup.OnCheckedChangeListener {
        override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
            judgeSubmit()
        }

    }

    /**
     * Adds a right gap of dimen10 after every destination thumbnail.
     */
    private inner class RightSpacingDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            position: Int,
            parent: RecyclerView
        ) {
            super.getItemOffsets(outRect, position, parent)
            outRect.right = this@LabelOrderFragment.resources.getDimension(R.dimen.dimen10)
                .toInt()
        }

    }


    /**
     * Suspends until initListener has read the category list and attached the listeners.
     */
    private suspend fun awaitInitListener() {
        initListener()
    }
}
