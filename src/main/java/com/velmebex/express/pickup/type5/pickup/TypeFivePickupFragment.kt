/*
 * Shows one type-five parcel order passed in through the arguments, lets the courier set weight,
 * article category and material, estimates the fees locally and submits the pickup to the server.
 * fillViewData fills the address cards and parcel fields from the serialized order and then calls
 * judgeSubmit. judgeSubmit enables submit only when weight and category are set, then runs
 * calculatePrice, which builds a ParcelRateInput from the hosting PickupActivity's profile data
 * and lets RateCalculator fill the m* fee fields before setPrice renders them as HTML. A
 * successful submit updates the activity's cached pick detail, swaps submit for the print controls
 * and disables scanning in sibling TypeFiveScanFragments.
 */
package com.velmebex.express.pickup.type5.pickup

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.text.Html
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.ResponseData
import com.velmebex.core.net.call.FlashErrorResponse
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.configuration.ConfigurationReader
import com.velmebex.express.configuration.data.ConfigItem
import com.velmebex.express.courier.R
import com.velmebex.express.freight.FreightInsuranceDialog
import com.velmebex.express.pickup.PickupActivity
import com.velmebex.express.pickup.fill.ChooseMaterialFragment
import com.velmebex.express.print.PrintBaseFragment
import com.velmebex.express.static_resource_lib.MaterialData
import com.velmebex.express.task.TypeFiveService
import com.velmebex.express.task.data.AddressData
import com.velmebex.express.task.data.FourTypeWeightData
import com.velmebex.express.task.data.ParcelData
import com.velmebex.express.task.data.PickTypeFiveParcelBody
import com.velmebex.express.task.data.SHIP_ID
import com.velmebex.express.task.data.TypeFiveOrderData
import com.velmebex.express.task.data.TypeFivePickReturnData
import com.velmebex.express.task.data.WeightData
import com.velmebex.express.user.UserDataServiceFileImpl
import com.velmebex.express.util.ParcelTextFormatter
import com.velmebex.express.weight.WeightInputDialog
import com.velmebex.parcel.limit.DefaultParcelLimits
import com.velmebex.pricing.ParcelRateInput
import com.velmebex.pricing.RateCalculator
import com.velmebex.pricing.RateHelper
import com.velmebex.widget.dialog.LoadingDialog

import com.google.gson.reflect.TypeToken

import kotlinx.android.synthetic.main.fragment_type_five_pickup.*
import kotlinx.android.synthetic.main.hint_print_address.view.*

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

import org.jetbrains.anko.alert
import org.jetbrains.anko.okButton
import org.jetbrains.anko.selector
import android.widget.AdapterView
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import com.velmebex.core.util.prefs.PrefsUtils
import com.velmebex.express.parcel.data.OverWeightData
import com.velmebex.express.pickup.adapter.TypeAdapter
import com.velmebex.express.print.PrintActionImpl
import com.velmebex.express.courier.R.id as ViewIds
import com.velmebex.widget.dialog.BottomDialog
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AlertBuilder

/**
 * Depends on the base fragment for _mActivity, mPrintAction, startForResult, setFragmentResult and
 * hideSoftInput. Nearly every step reads data cast from _mActivity to PickupActivity, and a failed
 * safe cast quietly skips that step.
 */
class TypeFivePickupFragment : PrintBaseFragment() {
    companion object {
        /**
         * Returns a fragment with no arguments. fillViewData then finds no "typeFiveOrderInfo"
         * order and fills nothing, so a caller has to attach that argument before the view is
         * prepared.
         */
        fun newInstance(): TypeFivePickupFragment {
            return TypeFivePickupFragment()
        }

        /**
         * Material selection in this class passes the literal 4 to startForResult, not this
         * constant.
         */
        const val REQUEST_CODE = 212
        const val IMAGE_FILE_NAME = "typeFourImage.jpg"
    }

    /**
     * Copied from the order's destination postal code and passed unchanged into the rate input.
     */
    private var dstPostalCode: String? = null
    var mMaterialData: MaterialData? = null
    /**
     * Stays true until fillViewData derives it from the destination postal code through
     * RateHelper.
     */
    private var isSameProvince = true
    /**
     * The three rules are read once, when the fragment is constructed, and the !! throws if no
     * user info is loaded yet. calculatePrice may later overwrite mPriceRule with storePriceRule
     * and mStoreSpeedPriceRule with the profile's speed rule. Those replacements persist for every
     * later calculation.
     */
    private var mPriceRule = UserDataServiceFileImpl.getInstance().userInfo!!.price_rule_case.standard_price_rule
    private val storePriceRule = UserDataServiceFileImpl.getInstance().userInfo!!.price_rule_case.store_price_rule
    private var mStoreSpeedPriceRule = UserDataServiceFileImpl.getInstance().userInfo!!.price_rule_case.store_speed_price_rule

    /**
     * The fee fields hold the integer amounts RateCalculator returns. Elsewhere amounts are
     * divided by 100 for display. mDiscountFee is only read in setPrice: a positive value adds a
     * deduction line and is subtracted from the total.
     */
    var mParcelFee = 0
    var mCodFee = 0
    var mFreightInsureNumber = 0
    protected var mDiscountFee = 0
    var mInsurance = 0

    var mDeliverAddressData: AddressData? = null
    var mReceiverAddressData: AddressData? = null
    /**
     * Null means the order has no COD. It is set only when the order's cod_amount is above zero,
     * and calculatePrice forces codEnabled off while it is null.
     */
    private var codAmount: Int? = null
    /**
     * Taken from the profile in onViewPrepared, with 0 as the default. It is passed to both
     * WeightInputDialog and the rate input.
     */
    var weighing_category = 0
    /**
     * Null until the order supplies a weight or the weight dialog returns one. While it is null,
     * submit stays disabled and calculatePrice returns early.
     */
    var mWeightData: FourTypeWeightData? = null
    var mParcelData: ParcelData? = null

    /**
     * Must be non-null for submit to be enabled, because pickupParcel reads its id with !!.
     */
    var mTypeData: ConfigItem? = null
    var articleCategoryList: List<ConfigItem>? = null

    /**
     * Gates calculatePrice. Nothing in this class sets it to false.
     */
    protected var isEstimate = true

    /**
     * Both come from the rate result. setPrice shows the remote-area hint only when isUpCountry is
     * true and the amount is positive.
     */
    protected var isUpCountry = false
    protected var mUpCountryAmount: Int = 0

    /**
     * Returns without calculating when the activity's client_id matches SHIP_ID or the other
     * literal id, when settlement_category is 2, when the fragment is detached or not added, or
     * when there is no weight. Otherwise it copies profile, insurance, size, COD and
     * freight-insurance settings into a ParcelRateInput. The rate is then computed in a coroutine
     * whose results feed setPrice.
     */
    private fun calculatePrice() {
        if (!SHIP_ID.equals((_mActivity as? PickupActivity)?.mTypeFourPickDetail?.profile_info?.client_id, ignoreCase = true)) {
            if (!"AA0217".equals((_mActivity as? PickupActivity)?.mTypeFourPickDetail?.profile_info?.client_id, ignoreCase = true)) {
                val pickTask = (_mActivity as? PickupActivity)?.mPickTaskDetail
                if (pickTask != null && pickTask.settlement_category == 2) {
                    return
                }
                if (!isDetached && isAdded && isEstimate) {
                    val params = ParcelRateInput()
                    // The !! reads of mWeightData below rely on this return, because nothing
                    // suspends between them.
                    mWeightData ?: return
                    (_mActivity as? PickupActivity)?.mTypeFourPickDetail?.profile_info?.let { info ->
                        params.clientGrade = info.client_grade
                        // The discount is zeroed when a store rule exists and the profile does not
                        // use its own price. In that same case the step before the launch switches
                        // mPriceRule to storePriceRule, so the store rule prices without the
                        // client discount.
                        params.discountRate = if (!storePriceRule.isNullOrEmpty() && !info.use_self_price) {
                            0
                        } else {
                            info.discount_rate
                        }
                        params.codEnabled = info.cod_enabled
                        params.codPoundageMinimum = info.cod_poundage_minimum
                        params.codPoundageRate = info.cod_poundage_rate
                        params.codUniformAmount = info.cod_uniform_amount
                        params.codSettlementCategory = info.cod_settlement_category
                        params.excludeUpcountryEnabled = info.exclude_upcountry_enabled
                        params.speedClientGrade = info.speed_client_grade
                        params.speedDiscountRate = info.speed_discount_rate
                        // An empty speed_price_rule keeps the previous speed rule. A non-empty one
                        // replaces it for this and all later calculations.
                        if (!TextUtils.isEmpty(info.speed_price_rule)) {
                            mStoreSpeedPriceRule = info.speed_price_rule
                        }
                    }

                    // Declared value and insure rate are sent only while the insurance layout is
                    // enabled. When it is disabled the rate is forced to 0.
                    val insuranceLayout = _insurance_layout
                    if (insuranceLayout.getIsEnable()) {
                        params.insured = true
                        params.insureDeclareValue = insuranceLayout.declaredValue
                        params.insureRate = (_mActivity as? PickupActivity)?.mTypeFivePickDetail?.profile_info?.insure_rate
                    } else {
                        params.insured = false
                        params.insureRate = 0
                    }

                    params.expressCategory = 1
                    params.weighingCategory = weighing_category
                    params.weight = mWeightData!!.weight
                    params.length = mWeightData!!.length
                    params.width = mWeightData!!.width
                    params.height = mWeightData!!.height
                    params.sameProvince = isSameProvince
                    params.materialCategory = mMaterialData?.materialId
                    params.dstPostalCode = dstPostalCode
                    // With no COD amount, COD is disabled even if the profile enables it, so no
                    // COD poundage is charged.
                    if (codAmount != null) {
                        params.codAmount = codAmount
                    } else {
                        params.codEnabled = false
                    }
                    params.freightInsureEnabled = mWeightData != null && freightInsureCheck.isChecked

                    if (!storePriceRule.isNullOrEmpty() && !((_mActivity as? PickupActivity)?.mTypeFivePickDetail?.profile_info?.use_self_price ?: false)) {
                        mPriceRule = storePriceRule!!
                    }
                    // The work waits until the fragment is resumed. Each call launches its own
                    // coroutine, so after rapid edits the last coroutine to finish is the one
                    // whose fees setPrice shows.
                    lifecycleScope.launchWhenResumed {
                        try {
                            val result = RateCalculator().calcParcelRate(params, mPriceRule, mStoreSpeedPriceRule, ConfigurationReader.instance().getConfigUpcountry(), (_mActivity as? PickupActivity)?.mTypeFourPickDetail?.profile_info?.discount_limit_rule)
                            mCodFee = result.codPoundageAmount
                            mParcelFee = result.parcelAmount
                            isUpCountry = result.isUpcountry
                            mUpCountryAmount = result.upcountryAmount
                            mFreightInsureNumber = result.freightInsureAmount
                            mInsurance = result.insureAmount
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        setPrice()
                    }
                }
            }
        }
    }

    /**
     * Clears the weight and its label but does not call judgeSubmit. The caller in the type dialog
     * calls judgeSubmit right after.
     */
    fun clearWeight() {
        mWeightData = null
        weightChoose.tvMiddle.text = ""
    }

    /**
     * The okButton lambda captures dialog before it is assigned. It runs only on a click, after
     * show() has returned and the assignment is done. The dialog is made non-cancelable, so only
     * OK closes it.
     */
    private fun showHintPrintOrder() {
        var dialog: DialogInterface? = null
        dialog = requireActivity().alert {
            messageResource = R.string.hint_print_order
            okButton {
                dialog?.dismiss()
            }
        }.show()
        (dialog as? AlertDialog)?.apply {
            setCanceledOnTouchOutside(false)
            setCancelable(false)
        }
    }

    /**
     * Stores true under a key built from the quick-pickup ticket id. If any part of that chain is
     * null, the key ends in "null". Both buttons dismiss the dialog and remove this fragment with
     * commitNowAllowingStateLoss, so the removal still runs after the activity state has been
     * saved.
     */
    fun showHintPrintOrderAddress() {
        val key = "T3_Pickup_" + (_mActivity as? PickupActivity)?.mQuickPickupDetail?.ticket_pickup_id?.toInt()?.toString()
        PrefsUtils.saveAnyObject(key, true)
        var dialog: DialogInterface? = null
        dialog = requireActivity().alert {
            val mContentView = LayoutInflater.from(_mActivity).inflate(R.layout.hint_print_address, null)
            mContentView.closeAddressDialog.setOnClickListener {
                dialog?.dismiss()
                fragmentManager?.beginTransaction()
                        ?.remove(this@TypeFivePickupFragment)
                        ?.commitNowAllowingStateLoss()
            }
            mContentView.iKnowPrint.setOnClickListener {
                dialog?.dismiss()
                fragmentManager?.beginTransaction()
                        ?.remove(this@TypeFivePickupFragment)
                        ?.commitNowAllowingStateLoss()
            }
            customView = mContentView
        }.show()
        (dialog as? AlertDialog)?.apply {
            setCanceledOnTouchOutside(false)
            setCancelable(false)
        }
    }

    /**
     * Does nothing but judgeSubmit when the arguments hold no TypeFiveOrderData.
     */
    private fun fillViewData() {
        val data = arguments?.getSerializable("typeFiveOrderInfo") as? TypeFiveOrderData
        if (data != null) {
            // A null or empty country code falls back to "TH". For example, a dst_country_code of
            // "" gives "TH".
            mReceiverAddressData = AddressData(
                    data.dst_name,
                    data.dst_phone,
                    data.dst_home_phone,
                    (if (data.dst_country_code?.isNotEmpty() == true) data.dst_country_code else "TH").toString(),
                    data.dst_province_code,
                    data.dst_province_name,
                    data.dst_city_code,
                    data.dst_city_name,
                    data.dst_district_code,
                    data.dst_district_name,
                    data.dst_detail_address,
                    data.dst_postal_code)
            mDeliverAddressData = AddressData(
                    data.src_name,
                    data.src_phone,
                    null,
                    (if (data.src_country_code?.isNotEmpty() == true) data.src_country_code else "TH").toString(),
                    data.src_province_code,
                    data.src_province_name,
                    data.src_city_code,
                    data.src_city_name,
                    data.src_district_code,
                    data.src_district_name,
                    data.src_detail_address,
                    data.src_postal_code
            )

            sendAddress.updateViews(
                    mDeliverAddressData!!.name,
                    mDeliverAddressData!!.phone,
                    mDeliverAddressData!!.detail_address,
                    ParcelTextFormatter.getStandThreeAddress(mDeliverAddressData!!.province_name, mDeliverAddressData!!.city_name, mDeliverAddressData!!.district_name))
            // When a second phone exists, both are shown joined by a comma, for example
            // "0811,0822". Otherwise only the first phone is shown.
            collectAddress.updateViews(
                    mReceiverAddressData!!.name,
                    if (!mReceiverAddressData!!.phone2.isNullOrEmpty()) {
                        "${mReceiverAddressData!!.phone},${mReceiverAddressData!!.phone2}"
                    } else {
                        mReceiverAddressData!!.phone
                    },
                    mReceiverAddressData!!.detail_address,
                    ParcelTextFormatter.getStandThreeAddress(mReceiverAddressData!!.province_name, mReceiverAddressData!!.city_name, mReceiverAddressData!!.district_name))

            // mTypeData is built only when a category id is present. In that case
            // article_category_text must also be non-null, or the !! throws.
            if (data.article_category != null) {
                mTypeData = ConfigItem(data.article_category!!.toLong(), data.article_category_text!!)
            }
            typeChoose.tvMiddle.text = data.article_category_text
            dstPostalCode = data.dst_postal_code
            // toString() turns a null postal code into the text "null" before it reaches
            // RateHelper.
            isSameProvince = RateHelper.isSameProvince(data.dst_postal_code.toString())
            labelNumber.tvMiddle.text = data.out_trade_no
            _insurance_layout.setParam(
                    data.insure_amount, data.insure_declare_value,
                    (_mActivity as? PickupActivity)?.mTypeFivePickDetail?.profile_info?.insure_rate ?: 0,
                    (_mActivity as? PickupActivity)?.mTypeFivePickDetail?.profile_info?.insure_category ?: 0)

            // FourTypeWeightData takes its arguments in the order weight, height, width, length.
            mWeightData = FourTypeWeightData(data.weight, data.height, data.width, data.length)
            weightChoose.tvMiddle.text = ParcelTextFormatter.getWeightAndSize(WeightData(data.weight ?: 0, data.height, data.width, data.length))
            parcelNumber.tvMiddle.text = data.pno

            // COD is shown only for positive amounts. The label uses integer division, so 12345 is
            // displayed as "123", while codAmount keeps 12345 for the rate input.
            if (data.cod_amount != null && data.cod_amount!! > 0) {
                codAmount = data.cod_amount
                codInput.visibility = View.VISIBLE
                codInput.tvMiddle.text = (data.cod_amount!! / 100).toString()
            }
            // Saved for pickupParcel, which reads it with !!.
            pno = data.pno
        }
        // Runs even without an order, so the button state and price estimate are always refreshed.
        judgeSubmit()
    }

    /**
     * The tag lookup keeps repeated taps on the agreement link from stacking several agreement
     * dialogs.
     */
    private fun showInsuranceAgreement() {
        if (_mActivity.fragmentManager.findFragmentByTag("dialog_fragment") == null) {
            val dialogFragment = FreightInsuranceDialog()
            dialogFragment.show(_mActivity.fragmentManager, "dialog_fragment")
        }
    }

    /**
     * Called from the onViewPrepared coroutine once the article category list is loaded, so these
     * taps do nothing before that point.
     */
    private fun initListener() {
        // The loading dialog cannot be cancelled. pickupParcel dismisses it in its finally block,
        // whatever the request's outcome.
        submitPickup.setOnClickListener {
            val dialog = LoadingDialog(_mActivity)
            dialog.setCancelable(false)
            dialog.show()
            pickupParcel(dialog)
        }

        weightChoose.setOnClickListener {
            // A weight of 0 from the dialog is stored as null, which disables submit. The
            // profile's limits are used when available; otherwise DefaultParcelLimits applies.
            WeightInputDialog(_mActivity,
                    object : WeightInputDialog.DismissListener {
                        override fun onDisMiss(weight: Int, length: Int?, width: Int?, height: Int?) {
                            mWeightData = FourTypeWeightData(if (weight != 0) weight else null, height, width, length)
                            setViewData()
                            judgeSubmit()
                        }
                    }, mTypeData?.id?.toInt(), mWeightData?.weight, mWeightData?.length, mWeightData?.width, mWeightData?.height, weighing_category, (_mActivity as? PickupActivity)?.mTypeFivePickDetail?.profile_info
                    ?: DefaultParcelLimits)
        }

        typeChoose.setOnClickListener {
            // Ignores taps while the category list is still null.
            val items = articleCategoryList ?: return@setOnClickListener
            requireActivity().selector(null, items.map { it.text.toString() }) { _, index ->
                mTypeData = items[index]
                setViewData()
                judgeSubmit()
            }
        }

        materialChoose.setOnClickListener {
            // The chosen material comes back through onFragmentResult with request code 4.
            startForResult(ChooseMaterialFragment(), 4)
        }
        printParcel.setOnClickListener {
            showHintPrintOrderAddress()
        }

        // The COD amount comes from the order and is not edited here
        codInput.setOnClickListener { }

        // Undoes onPickupSuccess: scanning is re-enabled in any TypeFiveScanFragment, and this
        // fragment is removed.
        continuePickup.setOnClickListener {
            fragmentManager?.fragments?.forEach {
                if (it is TypeFiveScanFragment) {
                    it.changeScanEnable(true)
                }
            }
            fragmentManager?.beginTransaction()
                    ?.remove(this)
                    ?.commitNowAllowingStateLoss()
        }

        // Only an explicit false opens the weight dialog right away. A null profile or a null flag
        // does not.
        if ((_mActivity as? PickupActivity)?.mTypeFivePickDetail?.profile_info?.trusted_enabled == false) {
            weightChoose.callOnClick()
        }
    }

    /**
     * Called after every change to weight, category or material, and after fragment results, so
     * the price estimate follows each edit.
     */
    fun judgeSubmit() {
        submitPickup.isEnabled = mWeightData != null && mTypeData != null
        calculatePrice()
    }

    /**
     * pno starts as "" but fillViewData can set it to null when the order has no pno.
     */
    private var pno: String? = ""
    /**
     * Repeats the same three skip conditions as calculatePrice, so those clients never get a fee
     * view update. Each line appears only when its amount is positive; the insurance line depends
     * on the layout being enabled instead. The lines are joined in a fixed order and parsed with
     * Html.fromHtml.
     */
    private fun setPrice() {
        if (SHIP_ID.equals(
                        (_mActivity as? PickupActivity)?.mTypeFourPickDetail?.profile_info?.client_id,
                        ignoreCase = true
                )
        ) {
            return
        }
        if ("AA0217".equals(
                        (_mActivity as? PickupActivity)?.mTypeFourPickDetail?.profile_info?.client_id,
                        ignoreCase = true
                )
        ) {
            return
        }
        if ((_mActivity as? PickupActivity)?.mPickTaskDetail?.settlement_category == 2) {
            return
        }
        val freight = if (mParcelFee > 0) "${getString(R.string.freight)}&nbsp<font color='#Fe0000'>${ParcelTextFormatter.getMoneyText(mParcelFee)}</font><br>" else ""
        // The remote-area amount uses integer division by 100, so 2550 is shown as 25.
        val t = if (isUpCountry && mUpCountryAmount > 0) "<font color='#c5c5c5'>*${_mActivity.getString(R.string.remoteAreaHint) + mUpCountryAmount / 100} ${getString(R.string.th_unit)}</font><br>" else ""
        val materResult = mMaterialData?.let {
            if (it.materialPrice > 0) {
                "${getString(R.string.material_fee)}&nbsp<font color='#Fe0000'>${ParcelTextFormatter.getMoneyText(it.materialPrice)}</font><br>"
            } else {
                ""
            }
        } ?: ""

        val insurance = if (_insurance_layout.getIsEnable()) {
            "${getString(R.string.value_insurance_feeincluding_vat_)}&nbsp<font color='#Fe0000'>${ParcelTextFormatter.getMoneyText(mInsurance)}</font><br>"
        } else {
            ""
        }
        val codFeeText = if (mCodFee > 0) {
            "${getString(R.string.codFee)}(exc.vat)&nbsp<font color='#Fe0000'>${ParcelTextFormatter.getMoneyText(mCodFee)}</font><br>"
        } else {
            ""
        }
        val deductionFeeText =
                if (mDiscountFee > 0) {
                    "${getString(R.string.discountDeduction)}&nbsp<font color='#Fe0000'>-${ParcelTextFormatter.getMoneyText(mDiscountFee)}</font><br>" +
                            "\n<font color='#c5c5c5'>${_mActivity.getString(R.string.discountRange)}</font><br>"
                } else {
                    ""
                }
        // The total adds different parts depending on material. With material it is material +
        // parcel + COD fee + freight insurance; without material it is parcel + COD fee + freight
        // insurance. The
        // discount is subtracted in both cases, and mInsurance is never added. Example with no
        // material: 5000 + 1000 + 200 - 500 = 5700.
        val totalFee = if (mParcelFee > 0 || mCodFee > 0 || (mMaterialData != null && mMaterialData!!.materialPrice > 0) || mFreightInsureNumber > 0) {
            "${if (mCodFee > 0) getString(R.string.excVatTotoal) else getString(R.string.totoal)}&nbsp<font color='#Fe0000'>${
                ParcelTextFormatter.getMoneyText(
                        (if (mMaterialData != null) {
                            mMaterialData!!.materialPrice + mParcelFee + mCodFee + mFreightInsureNumber
                        } else {
                            mParcelFee + mCodFee + mFreightInsureNumber
                        }) - mDiscountFee)
            }</font>"
        } else {
            ""
        }
        val freightInsurance = if (mFreightInsureNumber > 0) {
            "${getString(R.string.freightInsure)}&nbsp<font color='#Fe0000'>${ParcelTextFormatter.getMoneyText(mFreightInsureNumber)}</font><br>"
        } else {
            ""
        }
        feeView.text = Html.fromHtml("$freight$t$codFeeText$materResult$freightInsurance$insurance$deductionFeeText$totalFee")
    }

    /**
     * For request 4, forgive_material set to true drops the current material, and a serialized
     * "materialdata" entry replaces it. For example, forgive_material true with no materialdata
     * leaves null and an empty label. judgeSubmit runs inside that branch and again for every
     * result, so a material change recalculates twice.
     */
    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                4 -> {
                    data ?: return
                    mMaterialData = if (data.getBoolean("forgive_material")) null else mMaterialData
                    val serializable = data.getSerializable("materialdata")
                    if (serializable != null) {
                        mMaterialData = serializable as MaterialData
                    }
                    judgeSubmit()
                    materialChoose.tvMiddle.text = mMaterialData?.materialText ?: ""
                }
            }
        }
        judgeSubmit()
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        // Reports RESULT_OK with an empty Bundle before any user action.
        setFragmentResult(Activity.RESULT_OK, Bundle())
        // Has to be set before fillViewData, because that call reaches calculatePrice, which reads
        // weighing_category.
        weighing_category =
                (_mActivity as? PickupActivity)?.mTypeFivePickDetail?.profile_info?.weighing_category
                        ?: 0

        sendAddress.rightLine.visibility = View.GONE
        sendAddress.mContactRight.visibility = View.GONE
        collectAddress.rightLine.visibility = View.GONE
        collectAddress.mContactRight.visibility = View.GONE
        fillViewData()
        // Listeners are attached only after this coroutine resumes and the category list is
        // loaded.
        lifecycleScope.launchWhenResumed {
            articleCategoryList = ConfigurationReader.instance().getConfigItemListFromJson("article_category")
            initListener()

            // The text is prefixed with a space, so indexes in the builder are b + 1. For example,
            // with freightInsure "F", hint "Read Terms now" and agreement "Terms", b is 8 and the
            // builder has length 18. The spans become gray 4–9 ("Read "), link 9–14 ("Terms") and
            // gray 14–18 (" now").
            val hintInsurance = getString(R.string.freightInsure) + "\n " + getString(R.string.freightInsureAgreementHint)
            val b = hintInsurance.indexOf(getString(R.string.freightInsureAgreement))
            freightInsureHint.apply {
                val spannableStringBuilder = SpannableStringBuilder(" $hintInsurance")
                spannableStringBuilder.setSpan(ForegroundColorSpan(Color.parseColor("#666666")), spannableStringBuilder.length - getString(R.string.freightInsureAgreementHint).length, b + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                spannableStringBuilder.setSpan(ForegroundColorSpan(Color.parseColor("#666666")), b + 1 + getString(R.string.freightInsureAgreement).length, spannableStringBuilder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                spannableStringBuilder.setSpan(object : ClickableSpan() {
                    // Gives the agreement link its own color and removes the underline a
                    // ClickableSpan would otherwise draw.
                    override fun updateDrawState(ds: TextPaint) {
                        super.updateDrawState(ds)
                        ds.color = this@TypeFivePickupFragment.resources.getColor(R.color.color_169b)
                        ds.isUnderlineText = false
                    }

                    override fun onClick(widget: View) {
                        showInsuranceAgreement()
                    }
                }, b + 1, b + getString(R.string.freightInsureAgreement).length + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                setText(spannableStringBuilder)
                // Without LinkMovementMethod, the TextView would not pass taps to the
                // ClickableSpan.
                movementMethod = LinkMovementMethod.getInstance()
            }
        }
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_type_five_pickup
    }

    /**
     * Updates only the labels whose data is present, so a label cleared elsewhere is not
     * rewritten. A null weight inside the data is shown as 0.
     */
    fun setViewData() {
        if (mWeightData != null)
            weightChoose.tvMiddle.text = ParcelTextFormatter.getWeightAndSize(WeightData(mWeightData?.weight
                    ?: 0, mWeightData?.height, mWeightData?.width, mWeightData?.length))
        if (mTypeData != null)
            typeChoose.tvMiddle.text = mTypeData?.text
    }

    /**
     * The !! reads of pno, mTypeData and mWeightData assume submit was enabled, which judgeSubmit
     * allows only when weight and category are set. A missing task id becomes the text "null". The
     * declared value is sent only when insurance is enabled.
     */
    private fun pickupParcel(loadingDialog: LoadingDialog) {
        val body = PickTypeFiveParcelBody(pno!!,
                (_mActivity as? PickupActivity)?.mPickTaskDetail?.id.toString(),
                article_category = mTypeData!!.id.toInt(),
                material_category = mMaterialData?.materialId,
                weight = mWeightData!!.weight, length = mWeightData!!.length, width = mWeightData!!.width, height = mWeightData!!.height,
                image_keys = arrayListOf(), freight_insure_enabled = freightInsureCheck.isChecked,
                insured = _insurance_layout.getIsEnable(),
                insure_declare_value = if (_insurance_layout.getIsEnable()) _insurance_layout.getDeclaredValue() else null)

        // A new Retrofit service is built for each call, using the shared OkHttp client and the
        // base URL from fetchCallUrl. Only a response with code 1 and non-null data reaches
        // onPickupSuccess. Other responses are left to awaitFlashResponse, with toastOnError set.
        lifecycleScope.launchWhenCreated {
            try {
                Retrofit.Builder()
                        .client(OKHttpWrapper.getClientInstance())
                        .addConverterFactory(GsonConverterFactory.create())
                        .baseUrl(fetchCallUrl())
                        .build()
                        .create(TypeFiveService::class.java)
                        .typeFivePickup(body)
                        .awaitFlashResponse<ResponseData<TypeFivePickReturnData>>(toastOnError = true, type = object : TypeToken<ResponseData<TypeFivePickReturnData?>>() {}.type)
                        ?.takeIf { it.code == 1 }
                        ?.data?.let {
                            onPickupSuccess(it)
                        }
            } catch (response: FlashErrorResponse) {
                // Only FlashErrorResponse is caught and shown as a toast. The finally block still
                // dismisses the loading dialog if another exception propagates.
                Toast.makeText(requireActivity(), response.errorResponse.message, Toast.LENGTH_LONG).show()
            } finally {
                loadingDialog.dismiss()
            }
        }
    }

    /**
     * Updates the activity's cached task so other screens see the new counts and totals. The
     * totals are copied from the server response rather than computed here. It then shows the
     * print controls, keeps the parcel for printing, shows the print hint and disables scanning.
     */
    private fun onPickupSuccess(data: TypeFivePickReturnData) {
        (_mActivity as? PickupActivity)?.mPickTaskDetail?.start_enabled = true
        (_mActivity as PickupActivity).mTypeFivePickDetail?.apply {
            var deletePosition: Int? = null
            // The last entry whose pno matches wins, and only that one is removed. For example,
            // with [A, B, C] and pno B, index 1 is removed and the count becomes 2.
            not_collected_parcels?.forEachIndexed { index, it ->
                if (it.pno == data.parcel_info.pno) {
                    deletePosition = index
                }
            }
            if (deletePosition != null) {
                not_collected_parcels?.removeAt(deletePosition!!)
            }
            // A null or emptied list gives a count of 0.
            not_collected_parcel_number = if (not_collected_parcels.isNullOrEmpty()) {
                0
            } else {
                not_collected_parcels!!.size
            }
            // The new parcel is inserted first, so it appears at the top of the collected list.
            collected_parcels.add(0, data.parcel_info)
            collected_parcel_number = data.parcel_number
            total_amount = data.total_amount
            total_weight = data.total_weight
            deducted_total_amount = data.deducted_total_amount
            receivable_amount = data.receivable_amount
            deductions_amount = data.deductions_amount
            coupon_use_amount = data.coupon_use_amount
            vat_cod_poundage_amount = data.vat_cod_poundage_amount
        }
        submitPickup.visibility = View.GONE
        operatePrint.visibility = View.VISIBLE

        // Kept for the print actions, which read it with !!.
        mParcelData = data.parcel_info

        showHintPrintOrder()
        fragmentManager?.fragments?.forEach {
            if (it is TypeFiveScanFragment) {
                it.changeScanEnable(false)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    /**
     * Shows the article categories as a grid in a non-cancelable bottom dialog. If a category was
     * already chosen and mWeightData?.getSize() is below 4 (null counts as 0), picking id 10 or 11
     * clears the weight. The new category is then stored and judgeSubmit re-evaluates submit and
     * the price.
     */
    private inner class ShowTypeDialogClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            hideSoftInput()
            val dialog = BottomDialog(_mActivity)
            dialog.setCancelable(false)
            val mTypeView = LayoutInflater.from(dialog.context).inflate(R.layout.type_view, null)
            val typeGd = mTypeView.findViewById<GridView>(ViewIds.gv_type)
            typeGd.adapter = TypeAdapter(articleCategoryList)
            mTypeView.findViewById<GridView>(ViewIds.gv_type).onItemClickListener =
                object : AdapterView.OnItemClickListener {
                    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        if (mTypeData != null) {
                            if ((mWeightData?.getSize() ?: 0) < 4) {
                                when (articleCategoryList!![position].id) {
                                    10L -> clearWeight()
                                    11L -> clearWeight()
                                }
                            }
                        }
                        mTypeData = TypeAdapter(articleCategoryList).data[position]
                        setViewData()
                        judgeSubmit()
                        dialog.dismiss()
                    }
                }

            // The back icon cancels the dialog without changing the category.
            mTypeView.findViewById<ImageView>(ViewIds.tv_back).setOnClickListener { dialog.cancel() }

            dialog.setContentView(mTypeView)
            dialog.show()
        }
    }

    /**
     * Used as an alert-builder function. The dialog is held in a Ref so the click handlers, which
     * run after creation, can dismiss it.
     */
    private inner class HintPrintOrderBuilder(private val dialog: Ref.ObjectRef<DialogInterface?>) : (AlertBuilder<DialogInterface>) -> Unit {
        override fun invoke(builder: AlertBuilder<DialogInterface>) {
            val customView = LayoutInflater.from(_mActivity).inflate(R.layout.hint_courier_print, null).apply {
                findViewById<TextView>(ViewIds.printRightNow).setOnClickListener {
                    // 点击立即打印
                    dialog.element?.dismiss()
                    // Requires mParcelData, which is set only in onPickupSuccess. printWrapper
                    // runs in a coroutine tied to the fragment's lifecycle.
                    mPrintAction = PrintActionImpl(this@TypeFivePickupFragment, mParcelData!!)
                    lifecycleScope.launchWhenCreated {
                        mPrintAction?.printWrapper()
                    }
                }

                // When the stored flag is explicitly false, tapping the view removes the fragment.
                // A true or missing flag prints instead.
                setOnClickListener {
                    val data = (_mActivity as? PickupActivity)?.mQuickPickupDetail
                    if (PrefsUtils.getAnyObject("T3_Pickup_${data?.ticket_pickup_id}", Boolean::class.java) == false) {
                        fragmentManager?.beginTransaction()?.remove(this@TypeFivePickupFragment)?.commitNowAllowingStateLoss()
                    } else {
                        mPrintAction = PrintActionImpl(this@TypeFivePickupFragment, mParcelData!!); lifecycleScope.launchWhenCreated { mPrintAction?.printWrapper() }
                    }
                    dialog.element?.dismiss()
                }

                findViewById<ImageView>(ViewIds.closeHintDialog).setOnClickListener {
                    dialog.element?.dismiss()
                }
            }
            builder.customView = customView
        }
    }

    /**
     * Re-runs printing with the existing mPrintAction. The safe call makes it do nothing before a
     * print action exists.
     */
    private inner class PrintClickListener : View.OnClickListener {

        override fun onClick(v: View) {
            lifecycleScope.launchWhenCreated {
                mPrintAction?.printWrapper()
            }
        }

    }

    /**
     * Consumes clicks without doing anything.
     */
    object NoOpClickListener : View.OnClickListener {
        override fun onClick(v: View?) {}
    }

    /**
     * Subclassing TypeToken keeps the full generic type for Gson, the same way the anonymous
     * TypeToken in pickupParcel does.
     */
    class OverWeightDataTypeToken : TypeToken<ResponseData<OverWeightData>>()

}
