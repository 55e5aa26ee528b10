/*
 * Drives a pickup-order screen. It fills sender, receiver, item type, weight, COD and insurance
 * from the pickup activity's profile and from a validated-order argument. It builds a
 * ParcelRateInput either for the local rate calculation or for the weight dialog, and it stores
 * the returned fees in fields that setPrice renders as HTML. onViewPrepared marks the required
 * labels and runs initView first, then starts initListenerAndData once the fragment is resumed.
 * After that, listeners and activity or fragment results update mWeightData, mItemType,
 * mMaterialData and mCodNumber. They then call judgeSubmit, which re-gates the submit button and
 * recalculates the price.
 */
package com.velmebex.express.bigbar.courier

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Html
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import com.velmebex.core.util.prefs.PrefsUtils
import com.velmebex.express.bluetooth.DeviceData
import com.velmebex.express.bluetooth.DeviceListActivity
import com.velmebex.express.configuration.ConfigurationReader
import com.velmebex.express.configuration.data.ConfigItem
import com.velmebex.express.courier.R
import com.velmebex.express.freight.FreightInsuranceDialog
import com.velmebex.express.freight.InsuranceLayout
import com.velmebex.express.insurance.SpeedLayout
import com.velmebex.express.pack.getStringReplaceWeight
import com.velmebex.express.parcel.data.PriceParcelResult
import com.velmebex.express.parcel.data.QuickBody
import com.velmebex.express.parcel.data.ValidateResData
import com.velmebex.express.pickup.PickupActivity
import com.velmebex.express.print.PrintBaseFragment
import com.velmebex.express.static_resource_lib.MaterialData
import com.velmebex.express.task.data.ParcelData
import com.velmebex.express.task.data.SHIP_ID
import com.velmebex.express.task.data.UserProfile
import com.velmebex.express.task.data.WeightData
import com.velmebex.express.user.UserDataServiceFileImpl
import com.velmebex.express.util.MiscUtils
import com.velmebex.express.util.ParcelTextFormatter
import com.velmebex.express.weight.WeightInputDialog
import com.velmebex.parcel.R.id as ViewIds
import com.velmebex.parcel.limit.DefaultParcelLimits
import com.velmebex.pricing.ParcelRateInput
import com.velmebex.pricing.ParcelRateResult
import com.velmebex.util.clickWithTrigger
import com.velmebex.widget.dialog.LoadingDialog
import com.velmebex.widget.tabview.TabView
import kotlin.jvm.internal.Ref

import org.jetbrains.anko.alert

/**
 * Open base screen whose hooks (initData, submitOrderId, inflateCalculateParams,
 * dealWithOverweight) may be overridden; the listener and dialog objects created in initListener
 * and the hint methods receive this instance and work on its public mutable fields, so those
 * fields are the shared state between the screen and its listeners.
 */
open class DeviceLabelOrderFragment : PrintBaseFragment() {
    companion object {
        /**
         * hintPrintOrderAddress and notOperationView build their preference key from the literal
         * "T3_Pickup_" plus the ticket pickup id, which is this value followed by an underscore.
         */
        const val TAG_PICKUP = "T3_Pickup"
    }

    /**
     * Fee amounts are integers; setPrice shows the remote-area amount divided by 100 with the unit
     * appended, so an upcountry amount of 2500 is shown as 25.
     */
    var mParcelFee: Int = 0
    var mMaterialData: MaterialData? = null
    var mUpCountryAmount: Int = 0
    var customerInfo: UserProfile? = null
    /**
     * A null or non-positive value turns COD off in the rate parameters, even when the customer
     * profile has COD enabled.
     */
    var mCodNumber: Int? = null
    /**
     * Holds the measurement that is used for pricing and for the submit gate; it is set from the
     * order only for trusted customers, and otherwise from the weight dialog or the result with
     * request code 5.
     */
    var mWeightData: WeightData? = null
    var mCodFee: Int = 0
    var mValidateResData: ValidateResData? = null
    var phoneNumberText: String? = null
    var mDiscountFee: Int = 0
    var mFreightInsureNumber: Int = 0
    var mInsurance: Int = 0
    /**
     * Holds the order's own weight and size when the customer is not trusted;
     * createCalculateParams uses it as a fallback when mWeightData is null, and the weight dialog
     * receives it as oldWeightData.
     */
    var contrastWeightData: WeightData? = null
    var parcelInfo: ParcelData? = null
    var mItemType: ConfigItem? = null
    var mUserProfile: UserProfile? = null
    var isUpCountry: Boolean = false
    /**
     * 0 means no restriction; otherwise it is the result code when the calculation reports
     * restrictedEnabled, and dealWithOverweight branches on 2 and 3.
     */
    var mIsOverWeightStatus = 0
    /**
     * mMaxWeight and mMinWeight are filled only while mIsOverWeightStatus is non-zero and are
     * reset to null otherwise, so getStringReplaceWeight can receive nulls.
     */
    var mMaxWeight: Int? = null
    var mMinWeight: Int? = null
    /**
     * While this is true and the customer has trusted_enabled false, showWeightDialog opens with
     * weight 0 and no dimensions, so the user cannot reuse order values.
     */
    var isFirst = true
    /**
     * When true, returning from request 12321 without a DeviceData removes this fragment.
     */
    var isEstimate: Boolean = true
    /**
     * judgeSubmit lets the submit button be enabled without a weight only when this equals 3.
     */
    var mWeighCategory: Int = 2
    /**
     * All three rules are read when the fragment is constructed, and the !! throws if no user info
     * is stored at that point; initView may later replace standardPriceRule with the customer's or
     * the store's rule.
     */
    var standardPriceRule: String =
        UserDataServiceFileImpl.getInstance().getUserInfo()!!.price_rule_case.standard_price_rule
    val storePriceRule: String? =
        UserDataServiceFileImpl.getInstance().getUserInfo()!!.price_rule_case.store_price_rule
    var mStoreSpeedPriceRule: String? =
        UserDataServiceFileImpl.getInstance().getUserInfo()!!.price_rule_case.store_speed_price_rule

    open fun initData() {
    }

    /**
     * Recalculates fees from current state. It returns early when the fragment is detached or not
     * added, when client_type_category is 4, or when no weight has been entered yet. Customers
     * with calculate_online_enabled go to calculatePriceOnline once resumed; the others get a
     * ParcelRateInput built from profile, user info, weight, COD, speed and insurance views, which
     * is passed with the chosen price rule to runCalculatePrice. The result comes back through
     * setCalculateResult, which is a separate step from setPrice.
     */
    fun calculatePrice() {
        if (isDetached || !isAdded) return
        // prams is created only after this check, and the weight check comes next, so no
        // parameters are built for these cases.
        if (customerInfo?.client_type_category == 4) return
        val prams = ParcelRateInput()
        if (mWeightData == null) return
        if (customerInfo?.calculate_online_enabled == true) {
            lifecycleScope.launchWhenResumed { calculatePriceOnline() }
        } else {
            customerInfo?.let {
                prams.clientGrade = it.client_grade
                // With a store price rule present, the customer's discount applies only when
                // use_self_price is true. For example, a store rule "R" with use_self_price false
                // gives discountRate 0, and an empty store rule passes discount_rate through
                // unchanged.
                prams.discountRate =
                    if (!storePriceRule.isNullOrEmpty()) {
                        if (customerInfo == null || !customerInfo!!.use_self_price) {
                            0
                        } else {
                            it.discount_rate
                        }
                    } else {
                        it.discount_rate
                    }
                prams.codEnabled = it.cod_enabled
                prams.codPoundageMinimum = it.cod_poundage_minimum
                prams.codPoundageRate = it.cod_poundage_rate
                prams.codSettlementCategory = it.cod_settlement_category
                prams.codUniformAmount = it.cod_uniform_amount
                prams.weighingCategory = it.weighing_category ?: 0
                prams.excludeUpcountryEnabled = it.exclude_upcountry_enabled
                prams.insureRate = it.insure_rate
                prams.speedClientGrade = it.speed_client_grade
                prams.speedDiscountRate = it.speed_discount_rate
                // The customer's speed rule is written into the field, not into prams, so it stays
                // in effect for later calculations as well.
                if (!it.speed_price_rule.isNullOrEmpty()) {
                    mStoreSpeedPriceRule = it.speed_price_rule
                }
                // A checked speed layout selects express category 2 and an unchecked one selects
                // 1; the same value is computed again inside the weight block below.
                prams.expressCategory =
                    if (requireView().findViewById<SpeedLayout>(ViewIds._speed_layout).isChecked()) 2 else 1
                prams.customerTypeCategory = it.customer_type_category
                prams.restricted = it.restricted
                prams.insureDeclareValue = it.insure_declare_maximum
                prams.insureMinimum = it.insure_minimum
                prams.volumeWeightRestrict = it.volume_weight_restrict
                prams.weightOrLwhRestrict = it.weight_or_lwh_restrict
            }
            // Requires stored user info; the !! throws if it is missing.
            val userInfo = UserDataServiceFileImpl.getInstance().getUserInfo()!!
            prams.storeProvinceCode = userInfo.store_province_code
            prams.restrictedRuleString = PrefsUtils.getCustomAppProfile("restrict_rule")
            // 获取该用户计算运费的规则类型
            var priceRule: String? = standardPriceRule
            // For sub-channel category 15 the rule switches to thailand_ems_price_rule and
            // sameProvincePolicy is set to 1; for every other value standardPriceRule is used.
            if (mValidateResData?.sub_channel_category == 15) {
                prams.sameProvincePolicy = 1
                priceRule = UserDataServiceFileImpl.getInstance().getUserInfo()!!.price_rule_case.thailand_ems_price_rule
            }
            mWeightData!!.let {
                prams.weight = it.weight
                prams.length = it.length
                prams.width = it.width
                prams.height = it.height
                prams.materialCategory = mMaterialData?.materialId
                // COD amount is sent only when it is positive; null or 0, for example, forces
                // codEnabled false and overrides the profile's cod_enabled copied above.
                if (null != mCodNumber) {
                    if (mCodNumber!! > 0) {
                        prams.codAmount = mCodNumber
                    } else {
                        prams.codEnabled = false
                    }
                } else {
                    prams.codEnabled = false
                }
                prams.freightInsureEnabled =
                    if (mWeightData != null) requireView().findViewById<CheckBox>(ViewIds.freightInsureCheck).isChecked else false
                prams.expressCategory =
                    if (requireView().findViewById<SpeedLayout>(ViewIds._speed_layout).isChecked()) 2 else 1
                val insuranceLayout = requireView().findViewById<InsuranceLayout>(ViewIds._insurance_layout)
                // An enabled insurance layout replaces the insure_declare_maximum set from the
                // profile with the entered declared value; a disabled one zeroes insureRate, so no
                // insurance fee can be calculated.
                if (insuranceLayout.getIsEnable()) {
                    prams.insured = true
                    prams.insureDeclareValue = insuranceLayout.getDeclaredValue()
                } else {
                    prams.insured = false
                    prams.insureRate = 0
                }
                // Address codes are added last, through the overridable hook, so subclasses can
                // change the route without touching the rest of the build.
                inflateCalculateParams(prams)
                // The local calculation runs once the lifecycle reaches CREATED, while the online
                // branch above waits for RESUMED.
                lifecycleScope.launchWhenCreated { runCalculatePrice(prams, priceRule) }
            }
        }
    }

    /**
     * Only clears the weight state and its displayed text; it does not re-gate the submit button
     * or recalculate.
     */
    fun clearWeight() {
        mWeightData = null
        val fl = view?.findViewById<TabView>(ViewIds.chooseWeight)
        fl?.tvMiddle?.text = ""
    }

    /**
     * Builds the parameters that showWeightDialog passes to the weight dialog. It returns (null,
     * null) when the fragment is detached or not added, or when neither mWeightData nor
     * contrastWeightData exists. Compared with calculatePrice it leaves out speed, insurance,
     * insure-rate and store-province values. Unlike calculatePrice, it has no online or
     * client-category shortcuts.
     */
    fun createCalculateParams(): Pair<ParcelRateInput?, String?> {
        if (isDetached || !isAdded) return Pair(null, null)
        val params = ParcelRateInput()
        // Falls back to the order's own measurement, so the dialog can price the order before the
        // user has confirmed a weight.
        val inputWeightData = mWeightData ?: contrastWeightData
        if (inputWeightData != null) {
            customerInfo?.let {
                params.clientGrade = it.client_grade
                params.discountRate = if (!storePriceRule.isNullOrEmpty()) {
                    if (customerInfo == null || !customerInfo!!.use_self_price) {
                        0
                    } else {
                        it.discount_rate
                    }
                } else {
                    it.discount_rate
                }
                params.codEnabled = it.cod_enabled
                params.codPoundageMinimum = it.cod_poundage_minimum
                params.codPoundageRate = it.cod_poundage_rate
                params.codSettlementCategory = it.cod_settlement_category
                params.codUniformAmount = it.cod_uniform_amount
                params.weighingCategory = it.weighing_category ?: 0
                params.excludeUpcountryEnabled = it.exclude_upcountry_enabled
                params.customerTypeCategory = it.customer_type_category
                params.restricted = it.restricted
            }
            var priceRule: String? = standardPriceRule
            if (mValidateResData?.sub_channel_category == 15) {
                params.sameProvincePolicy = 1
                priceRule = UserDataServiceFileImpl.getInstance().getUserInfo()!!.price_rule_case.thailand_ems_price_rule
            }
            params.weight = inputWeightData.weight
            params.length = inputWeightData.length
            params.width = inputWeightData.width
            params.height = inputWeightData.height
            params.materialCategory = mMaterialData?.materialId
            params.restrictedRuleString = PrefsUtils.getCustomAppProfile("restrict_rule")
            if (null != mCodNumber) {
                if (mCodNumber!! > 0) {
                    params.codAmount = mCodNumber
                } else {
                    params.codEnabled = false
                }
            } else {
                params.codEnabled = false
            }
            // Reads the checkbox without a null check, so it requires the view to exist;
            // requireView throws otherwise.
            val checkBox = requireView().findViewById<CheckBox>(ViewIds.freightInsureCheck)
            params.freightInsureEnabled = checkBox.isChecked

            inflateCalculateParams(params)
            // priceRule can be null when the selected rule is null, and showWeightDialog then
            // passes no price parameters at all.
            return Pair(params, priceRule)
        }
        return Pair(null, null)
    }

    /**
     * Records that the address hint was shown for this pickup ticket, then shows a dialog that
     * cannot be cancelled. The flag is stored before the activity check, so it is saved even when
     * no dialog appears. notOperationView reads the same key, so after this call hintPrintOrder
     * receives needPrintOrder false.
     */
    fun hintPrintOrderAddress() {
        PrefsUtils.saveAnyObject(
            "T3_Pickup_${(_mActivity as? PickupActivity)?.mQuickPickupDetail?.ticket_pickup_id}",
            true
        )

        activity ?: return

        // The dialog content receives the holder before the dialog exists; show() then fills
        // element, which lets the content dismiss its own dialog later.
        val d = Ref.ObjectRef<DialogInterface?>()
        d.element = requireActivity().alert(HintPrintAddressDialog(this, d)).show()
        (d.element as? AlertDialog)?.apply {
            this.setCanceledOnTouchOutside(false)
            this.setCancelable(false)
        }
    }

    /**
     * Appends a red "*" to five field labels. Each span covers only the last character: for a
     * label "Sender", the text "Sender*" has length 7 and the span runs from 6 to 7.
     */
    fun markRequiredFields() {
        val text = requireView().findViewById<TabView>(ViewIds.packCodeID).tvName
        val spannableString1 = SpannableStringBuilder(getString(R.string.parcelCode) + "*")
        spannableString1.setSpan(
            ForegroundColorSpan(Color.parseColor("#fe0000")),
            spannableString1.length - 1,
            spannableString1.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        text.text = spannableString1

        val txt_weight_size = requireView().findViewById<TabView>(ViewIds.typeChoose).tvName
        val spannableString2 = SpannableStringBuilder(getString(R.string.item_type) + "*")
        spannableString2.setSpan(
            ForegroundColorSpan(Color.parseColor("#fe0000")),
            spannableString2.length - 1,
            spannableString2.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        txt_weight_size.text = spannableString2

        val chooseWeight = requireView().findViewById<TabView>(ViewIds.chooseWeight).tvName
        val spannableString3 = SpannableStringBuilder(getString(R.string.weigh_and_size) + "*")
        spannableString3.setSpan(
            ForegroundColorSpan(Color.parseColor("#fe0000")),
            spannableString3.length - 1,
            spannableString3.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        chooseWeight.text = spannableString3

        val receiverAddress = requireView().findViewById<TextView>(ViewIds.receiveTitle)
        val spannableString4 = SpannableStringBuilder(getString(R.string.collect) + "*")
        spannableString4.setSpan(
            ForegroundColorSpan(Color.parseColor("#fe0000")),
            spannableString4.length - 1,
            spannableString4.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        receiverAddress.text = spannableString4

        val addressTitle = requireView().findViewById<TextView>(ViewIds.deliverTitle)
        val spannableString5 = SpannableStringBuilder(getString(R.string.sender) + "*")
        spannableString5.setSpan(
            ForegroundColorSpan(Color.parseColor("#fe0000")),
            spannableString5.length - 1,
            spannableString5.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        addressTitle.text = spannableString5
    }

    fun updateItemTypeText(){
        view?.findViewById<TabView>(ViewIds.typeChoose)?.tvMiddle?.text = mItemType?.text ?: ""
    }

    /**
     * Opens the weight dialog with pre-filled values. For the first opening by a customer whose
     * trusted_enabled is false, weight is 0 and the dimensions are null. In all other cases,
     * including a null customerInfo, the current mWeightData values are used. The dialog reports
     * back through DeviceWeightDialogListener.
     */
    fun showWeightDialog() {
        WeightInputDialog(
            context = _mActivity,
            dismiss = DeviceWeightDialogListener(this),
            typeDataId = mItemType?.id?.toInt(),
            weight = if (isFirst && customerInfo?.trusted_enabled == false) {
                0
            } else {
                mWeightData?.weight
            },
            length = if (!isFirst || customerInfo?.trusted_enabled != false) {
                mWeightData?.length
            } else {
                null
            },
            widthValue = if (!isFirst || customerInfo?.trusted_enabled != false) {
                mWeightData?.width
            } else {
                null
            },
            heightValue = if (!isFirst || customerInfo?.trusted_enabled != false) {
                mWeightData?.height
            } else {
                null
            },
            dialogMode = customerInfo?.weighing_category ?: 0,
            sizeInputChecker = customerInfo ?: DefaultParcelLimits,
            isNeedTips = !(customerInfo?.trusted_enabled ?: true),
            oldWeightData = contrastWeightData,
            priceParam = createCalculateParams().takeIf { it.first != null && it.second != null } as Pair<ParcelRateInput, String>?
        ).apply {
            setDiscount(customerInfo?.discount_limit_rule)
            isSpecialCustomer(
                customerInfo?.special_customer_type == 4 && customerInfo?.diff_store_weight_limit ==
                    true
            )
            specialCustomerType(customerInfo?.special_customer_type)
            isUseOnlineCalculate(customerInfo?.calculate_online_enabled)
        }
    }

    /**
     * Looks up the "dialog_fragment" tag first, so a second tap while the dialog is showing does
     * not add another copy.
     */
    fun showFreightInsureDialog() {
        val ft = _mActivity.fragmentManager
        val prev = ft.findFragmentByTag("dialog_fragment")
        if (prev == null) {
            // Create and show the dialog.
            FreightInsuranceDialog().show(_mActivity.fragmentManager, "dialog_fragment")
        }
    }

    /**
     * Fills the screen once the view exists. The COD row starts disabled and the customer label
     * starts as the phone with the unregistered marker. A profile from PickupActivity then
     * replaces customerInfo, the label, the phone and the price rule. Next come the addresses,
     * COD, item type, weight, insurance and speed from the meowUserData argument, followed by the
     * order id. It finishes by building the freight-insurance hint with its clickable agreement
     * phrase.
     */
    fun initView() {
        // init use CustomerInfo
        val layout = requireView().findViewById<TabView>(ViewIds.codDisplay)
        layout.isEnabled = false
        // init user info
        var phone = (_mActivity as? PickupActivity)?.mQuickPickupDetail?.profile_info?.major_mobile

        requireView().findViewById<TabView>(ViewIds.customerName).tvMiddle?.text =
            "${phone}(" + getString(R.string.unRegisterUser) + ")"
        phoneNumberText = phone

        var userCustomerInfo =
            (_mActivity as? PickupActivity)?.mQuickPickupDetail?.profile_info
        if (userCustomerInfo != null) {
            customerInfo = userCustomerInfo
            mUserProfile = userCustomerInfo
            // The COD row is shown only for customers with COD enabled; without a profile it stays
            // in its layout default state but disabled.
            layout.visibility = if (!userCustomerInfo.cod_enabled) View.GONE else View.VISIBLE
            requireView().findViewById<TabView>(ViewIds.customerName).tvMiddle?.text =
                if (userCustomerInfo.customer_type_category == 2) {
                    userCustomerInfo.name + "(" + userCustomerInfo.client_id + ")"
                } else {
                    userCustomerInfo.major_mobile + "(" + userCustomerInfo.customer_type_category_text + ")"
                }
            phoneNumberText = userCustomerInfo.major_mobile

            // Rule precedence is: the customer's price_rule first, then storePriceRule, unless the
            // customer uses its own price. For example, with a customer rule "C", a store rule "S"
            // and use_self_price false, standardPriceRule ends as "S".
            if (!userCustomerInfo.price_rule.isNullOrEmpty()) {
                standardPriceRule = userCustomerInfo.price_rule!!
            }
        }
        if (!storePriceRule.isNullOrEmpty()) {
            if (customerInfo == null || !customerInfo!!.use_self_price) standardPriceRule =
                storePriceRule!!
        }
        // init meowdata
        val d = arguments?.getSerializable("meowUserData")
        // Only a serializable ValidateResData argument populates the order fields; any other value
        // leaves mValidateResData null, and judgeSubmit then keeps submit disabled.
        if (d is ValidateResData) {
            mValidateResData = d

            // The district and its trailing space are dropped when empty. For example, detail "A",
            // no district, city "C", province "P" and postal code "10000" give "A C P 10000".
            var address =
                "${d.src_detail_address} ${if (d.src_district_name.isNullOrEmpty()) "" else d.src_district_name + " "}${d.src_city_name} ${d.src_province_name} ${d.src_postal_code}"
            requireView().findViewById<TextView>(ViewIds.deliverUserPhone).text =
                d.src_name + " " + d.src_phone
            requireView().findViewById<TextView>(ViewIds.deliverAddress).text = address
            address =
                "${d.dst_detail_address} ${if (d.dst_district_name.isNullOrEmpty()) "" else d.dst_district_name + " "}${d.dst_city_name} ${d.dst_province_name} ${d.dst_postal_code}"
            requireView().findViewById<TextView>(ViewIds.receiveUserPhone).text =
                d.dst_name + " " + d.dst_phone
            requireView().findViewById<TextView>(ViewIds.receiveAddress).text = address
            // COD is displayed and stored only for a positive amount; 0 or null leaves mCodNumber
            // null.
            d.cod_amount?.let {
                if (it > 0) {
                    requireView().findViewById<TabView>(ViewIds.codDisplay).tvMiddle?.text =
                        ParcelTextFormatter.getMoneyText(it)
                    mCodNumber = d.cod_amount

                }
            }
            d.article_category?.let {
                // When article_category is present, article_category_text must be non-null, or the
                // !! throws.
                mItemType = ConfigItem(it.toLong(), d.article_category_text!!)
            }
            // Only a trusted customer with an order weight gets that weight as the confirmed
            // mWeightData; otherwise it is kept for comparison and the user must enter a weight. A
            // null order weight becomes 0.
            if (customerInfo?.trusted_enabled == true && d.weight != null) {
                mWeightData = WeightData(
                    d.weight ?: 0,
                    d.height,
                    d.width,
                    d.length
                )
            } else {
                contrastWeightData = WeightData(
                    d.weight ?: 0,
                    d.height,
                    d.width,
                    d.length
                )
            }
            // Setting the checkbox here can fire its change listener, but initListener attaches
            // that listener only later, once resumed.
            requireView().findViewById<CheckBox>(ViewIds.freightInsureCheck).isChecked =
                d.freight_insure_enabled == true
            requireView().findViewById<InsuranceLayout>(ViewIds.`_insurance_layout`).setParam(
                d.insure_amount, d.insure_declare_value, customerInfo?.insure_rate,
                customerInfo?.insure_category ?: 0
            )
            requireView().findViewById<SpeedLayout>(ViewIds.`_speed_layout`).setSpeedIsEnable(
                d.dst_postal_code,
                mUserProfile?.speed_enabled, false,d.express_category
            )

            // Shows the order's insured amount until a calculation result replaces it.
            mInsurance = d.insure_amount
            setViewData()
        }
        // init arguments
        arguments?.let {
            // The order id fills the pack-code field, which judgeSubmit requires to be non-empty.
            it.getString("orderId")?.apply {
                requireView().findViewById<TabView>(ViewIds.packCodeID).tvMiddle?.text = this
            }
        }
        val freightInsureLayout = requireView().findViewById<LinearLayout>(ViewIds.freightInsureView)
        freightInsureLayout.visibility = View.VISIBLE
        val insuranceLayout = requireView().findViewById<InsuranceLayout>(ViewIds.`_insurance_layout`)
        insuranceLayout.visibility = View.VISIBLE
        val hintText = getString(R.string.freightInsure) + "\n " + getString(R.string.freightInsureAgreementHint)
        // The builder gets a leading space that hintText does not have, so every index found in
        // hintText is shifted by 1. For example, with "F" as the title, "ab X cd" as the hint and
        // "X" as the agreement, index is 6. The spans then give grey 4..7 ("ab "), clickable 7..8
        // ("X") and grey 8..11 (" cd").
        val spannableStringBuilder1 = SpannableStringBuilder(" $hintText")
        val index = hintText.indexOf(getString(R.string.freightInsureAgreement), 0)
        requireView().findViewById<TextView>(ViewIds.freightInsureHint).apply {
            spannableStringBuilder1.setSpan(
                ForegroundColorSpan(Color.parseColor("#666666")),
                spannableStringBuilder1.length - getString(R.string.freightInsureAgreementHint).length,
                index + 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spannableStringBuilder1.setSpan(
                ForegroundColorSpan(Color.parseColor("#666666")),
                index + 1 + getString(R.string.freightInsureAgreement).length,
                spannableStringBuilder1.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spannableStringBuilder1.setSpan(
                FreightInsureClickableSpan(
                    if (_mActivity.isFinishing) null else _mActivity.resources?.getColor(
                        R.color.color_169b
                    ), this@DeviceLabelOrderFragment, index
                ),
                index + 1,
                index + getString(R.string.freightInsureAgreement).length + 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            text = spannableStringBuilder1
            // Without LinkMovementMethod, the TextView would not pass taps on to the clickable
            // span.
            movementMethod = LinkMovementMethod.getInstance()
        }
    }

    /**
     * Shows the weight text only when customerInfo exists and trusted_enabled is true; for other
     * customers the field shows empty even if mWeightData is set.
     */
    fun setViewData() {
        view?.findViewById<TabView>(ViewIds.chooseWeight)?.tvMiddle?.text =
            mWeightData?.let {
                customerInfo?.run {
                    if (trusted_enabled) {
                        ParcelTextFormatter.getWeightAndSizeOneLine(mWeightData)
                    } else {
                        ""
                    }
                }
            } ?: ""
        view?.findViewById<TabView>(ViewIds.typeChoose)?.tvMiddle?.text = mItemType?.text ?: ""
    }

    /**
     * Decides whether to submit based on the last calculation. Status 2 asks for confirmation and
     * then shows the loading dialog and submits. Status 3 only informs the user and offers no way
     * to submit. Any other status submits at once.
     */
    open fun dealWithOverweight(
        loadingDialog: LoadingDialog,
        quickBody: QuickBody
    ) {
        val overweightHint =
            getStringReplaceWeight(mIsOverWeightStatus, mMinWeight, mMaxWeight)
        when (mIsOverWeightStatus) {
            2 -> {
                requireActivity().alert {
                    message = overweightHint
                    positiveButton(getString(R.string.confirm)) {
                        loadingDialog.show()
                        submitOrderId(loadingDialog, quickBody)
                    }
                    negativeButton(getString(R.string.IRegret)) {
                    }
                }.show()
            }
            3 -> {
                requireActivity().alert {
                    message = overweightHint
                    positiveButton(getString(R.string.IRegret)) {
                    }
                }.show()
            }
            else -> {
                loadingDialog.show()
                submitOrderId(loadingDialog, quickBody)
            }
        }
    }

    /**
     * Hook for subclasses; the base version does nothing, so the loading dialog shown before the
     * call stays open unless an override closes it.
     */
    open fun submitOrderId(loadingDialog: LoadingDialog, quickBody: QuickBody) {
    }

    override fun getLayoutRes(): Int = R.layout.fragment_device_label_order

    /**
     * Copies the source and destination codes from the validated order; without one, all eight
     * values are set to null.
     */
    open fun inflateCalculateParams(params: ParcelRateInput) {
        params.srcProvinceCode = mValidateResData?.src_province_code
        params.srcCityCode = mValidateResData?.src_city_code
        params.srcDistrictCode = mValidateResData?.src_district_code
        params.srcPostalCode = mValidateResData?.src_postal_code
        params.dstProvinceCode = mValidateResData?.dst_province_code
        params.dstCityCode = mValidateResData?.dst_city_code
        params.dstDistrictCode = mValidateResData?.dst_district_code
        params.dstPostalCode = mValidateResData?.dst_postal_code
    }

    /**
     * Attaches all click, touch and change listeners, each holding this fragment. The item-type
     * listener shares isElse and receives an empty list when the article_category configuration is
     * missing. The freight-insurance checkbox gets both a touch listener and a checked-change
     * listener. Being suspend, it must run inside a coroutine such as the one launched in
     * onViewPrepared.
     */
    suspend fun initListener() {
        val isElse = Ref.BooleanRef()
        val smartMap =
            ConfigurationReader.instance().getConfigItemListFromJson("article_category")

        requireView().findViewById<TabView>(ViewIds.typeChoose)
            .setOnClickListener(ShowTypeDialogListener(this, smartMap ?: listOf(), isElse))

        requireView().findViewById<TabView>(ViewIds.chooseWeight)
            .setOnClickListener(QuickPickClickListener(this))

        requireView().findViewById<TabView>(ViewIds.chooseMaterial)
            .setOnClickListener(MaterialClickListener(this))

        requireView().findViewById<TextView>(ViewIds.quicklyPickSubmit).clickWithTrigger(
            block = QuickPickSubmitListener(this)
        )

        requireView().findViewById<TabView>(ViewIds.codDisplay)
            .setOnClickListener(CodClickListener(this))

        requireView().findViewById<CheckBox>(ViewIds.freightInsureCheck)
            .setOnTouchListener(InsuranceTouchListener(this))

        requireView().findViewById<CheckBox>(ViewIds.freightInsureCheck)
            .setOnCheckedChangeListener(PriceRecalcCheckListener(this))

        requireView().findViewById<TextView>(ViewIds.printParcel)
            .setOnClickListener(PrintParcelClickListener(this))

        requireView().findViewById<InsuranceLayout>(ViewIds.`_insurance_layout`)
            .setOnChangeListener(PriceChangeListener(this))
    }

    /**
     * Enables submit only when an item type is set and either a weight exists or mWeighCategory is
     * 3, and also the pack code is non-empty and validated order data exists. For example, with an
     * item type, no weight, category 3, pack code "P1" and order data, the button is enabled. When
     * isCalculate is true and the button exists, the price is recalculated afterwards.
     */
    fun judgeSubmit(isCalculate: Boolean = true) {
        val btn = view?.findViewById<TextView>(ViewIds.quicklyPickSubmit)
        if (btn != null) {
            btn.isEnabled =
                if (mItemType != null && (mWeightData != null || mWeighCategory == 3)) {
                    val packCode =
                        requireView().findViewById<TabView>(ViewIds.packCodeID).tvMiddle.text.toString()
                    !(packCode.isEmpty() || mValidateResData == null)
                } else {
                    false
                }
        }
        if (isCalculate &&(view?.findViewById<TextView>(ViewIds.quicklyPickSubmit) != null) ) {
            calculatePrice()
        }
    }

    /**
     * needPrintOrder is true when the flag stored by hintPrintOrderAddress for this ticket is
     * absent or false.
     */
    fun notOperationView(mandatoryPrintingEnabled: Boolean?) {
        val anyObject = PrefsUtils.getAnyObject(
            "T3_Pickup_${(_mActivity as? PickupActivity)?.mQuickPickupDetail?.ticket_pickup_id}",
            Boolean::class.java
        )
        hintPrintOrder(anyObject != true, mandatoryPrintingEnabled)
    }

    /**
     * Runs only when data is non-null. For request 12321 with OK while isEstimate is true, a
     * missing DeviceData removes this fragment immediately and skips the rest, including the super
     * call. For request 5, the returned WeightData becomes mWeightData and is displayed, and
     * judgeSubmit then re-gates submit and recalculates.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        data?.let {
            if (requestCode == 12321 && resultCode == Activity.RESULT_OK) {
                // no device was chosen: leave this screen
                if (it.extras?.getSerializable(DeviceListActivity.EXTRA_DEVICE_ADDRESS) !is DeviceData && isEstimate) {
                    // The synchronous, state-loss-tolerant commit removes the fragment even if the
                    // activity has already saved its state.
                    fragmentManager?.beginTransaction()?.let {
                        it.remove(this)?.commitNowAllowingStateLoss()
                    }
                    return
                }
            }

            if (resultCode == Activity.RESULT_OK && requestCode == 5) {
                val callbackArgument = it.extras?.getSerializable("weightData") as? WeightData
                callbackArgument?.let {callbackArgument ->
                    mWeightData = callbackArgument
                    requireView().findViewById<TabView>(ViewIds.chooseWeight).tvMiddle.text =
                        ParcelTextFormatter.getWeightAndSizeOneLine(mWeightData)
                    judgeSubmit()
                }
            }
            super.onActivityResult(requestCode, resultCode, data)
        }

    }

    /**
     * Handles the material picker (request 4). forgive_material clears the current material first,
     * and then a materialdata entry, if present, replaces it. judgeSubmit recalculates, because
     * the material category is part of the rate parameters.
     */
    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == 4) {
            data?.let {
                mMaterialData = if (it.getBoolean("forgive_material")) null else mMaterialData
                it.getSerializable("materialdata")?.apply {
                    mMaterialData = this as MaterialData
                }
                judgeSubmit()
                requireView().findViewById<TabView>(ViewIds.chooseMaterial).tvMiddle?.text =
                    mMaterialData?.materialText ?: ""
            }
        }
    }

    /**
     * Both methods need the inflated view, so they run first; listeners and data start only once
     * the fragment is resumed, after initView has filled the fields.
     */
    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        markRequiredFields()

        initView()

        lifecycleScope.launchWhenResumed { initListenerAndData() }

    }

    /**
     * Stores the local calculation's fees and restriction state. The freight-insurance amount is
     * displayed only when the checkbox is checked and the amount is positive. Min and max weight
     * are kept only for a non-zero status. It does not refresh the fee summary; setPrice has to be
     * called for that.
     */
    fun setCalculateResult(calculationReturn: ParcelRateResult) {
        mCodFee = calculationReturn.codPoundageAmount
        mParcelFee = calculationReturn.parcelAmount
        isUpCountry = calculationReturn.isUpcountry
        mUpCountryAmount = calculationReturn.upcountryAmount
        mFreightInsureNumber = calculationReturn.freightInsureAmount
        mInsurance = calculationReturn.insureAmount
        requireView().findViewById<TextView>(ViewIds.freightInsureNumber).text =
            if (requireView().findViewById<CheckBox>(ViewIds.freightInsureCheck)
                    .isChecked && mFreightInsureNumber > 0
            ) {
                ParcelTextFormatter.getMoneyText(mFreightInsureNumber)
            } else {
                ""
            }
        mIsOverWeightStatus = if (calculationReturn.restrictedEnabled) {
            calculationReturn.code
        } else {
            0
        }
        if (mIsOverWeightStatus != 0) {
            mMinWeight = calculationReturn.minWeight
            mMaxWeight = calculationReturn.maxWeight
        } else {
            mMinWeight = null
            mMaxWeight = null
        }
    }

    /**
     * Same mapping as the ParcelRateResult version, for the result of the online calculation.
     */
    fun setCalculateResult(result: PriceParcelResult) {

        mCodFee = result.cod_poundage_amount
        mParcelFee = result.parcel_amount
        isUpCountry = result.upcountry
        mUpCountryAmount = result.upcountry_amount
        mFreightInsureNumber = result.freight_insure_amount
        mInsurance = result.insure_amount
        requireView().findViewById<TextView>(ViewIds.freightInsureNumber).text =
            if (requireView().findViewById<CheckBox>(ViewIds.freightInsureCheck)
                    .isChecked && mFreightInsureNumber > 0
            ) {
                ParcelTextFormatter.getMoneyText(mFreightInsureNumber)
            } else {
                ""
            }
        mIsOverWeightStatus = if (result.restricted_enabled) result.code else 0
        if (mIsOverWeightStatus != 0) {
            mMinWeight = result.min_weight
            mMaxWeight = result.max_weight
        } else {
            mMinWeight = null
            mMaxWeight = null
        }
    }

    /**
     * Builds the fee summary as HTML and puts it in feeView. The method returns without changing
     * feeView for client id SHIP_ID or "AA0217" (case-insensitive), or for settlement_category 2.
     * Each line appears only when its amount is positive, in this order: freight, remote area,
     * COD, material, freight insurance, insurance, discount, total.
     */
    fun setPrice() {
        if (SHIP_ID.equals(customerInfo?.client_id, true) || "AA0217".equals(
                customerInfo?.client_id,
                true
            ) || customerInfo?.settlement_category == 2
        ) {
            return
        }

        val freightHTML =
            if (mParcelFee > 0) "${getString(R.string.freight)}&nbsp<font color='#Fe0000'>${
                ParcelTextFormatter.getMoneyText(
                    mParcelFee
                )
            }</font><br>" else ""
        val upCountryHTML =
            if (isUpCountry && mUpCountryAmount > 0) "<font color='#c5c5c5'>*${_mActivity.getString(R.string.remoteAreaHint)}${mUpCountryAmount / 100} ${getString(R.string.th_unit)}</font><br>" else ""
        val materialFeeHTML =
            if (mMaterialData != null && mMaterialData!!.materialPrice > 0) "${getString(R.string.material_fee)}&nbsp<font color='#Fe0000'>${
                ParcelTextFormatter.getMoneyText(
                    mMaterialData!!.materialPrice
                )
            }</font><br>" else ""
        val codHTML =
            if (mCodFee > 0) "${getString(R.string.codFee)}&nbsp<font color='#Fe0000'>${
                ParcelTextFormatter.getMoneyText(
                    mCodFee
                )
            }</font><br>" else ""
        val discountHTML =
            if (mDiscountFee > 0) "${getString(R.string.discountDeduction)}&nbsp<font color='#Fe0000'>-${
                ParcelTextFormatter.getMoneyText(
                    mDiscountFee
                )
            }</font><br>\n<font color='#c5c5c5'>${_mActivity.getString(R.string.discountRange)}</font><br>" else ""
        val totalFeeHtml =
            if (mParcelFee > 0 || mCodFee > 0 || mMaterialData?.materialPrice ?: 0 > 0 || mFreightInsureNumber > 0) "${getString(R.string.totoal)}&nbsp<font color='#Fe0000'>${
                ParcelTextFormatter.getMoneyText(
                    mParcelFee + (mMaterialData?.materialPrice
                        ?: 0) + mCodFee + mFreightInsureNumber - mDiscountFee + mInsurance
                )
            }</font>" else ""
        val freightInsureHTML =
            if (mFreightInsureNumber > 0) "${getString(R.string.freightInsure)}&nbsp<font color='#Fe0000'>${
                ParcelTextFormatter.getMoneyText(
                    mFreightInsureNumber
                )
            }</font><br>" else ""
        val insuranceFeeHTML =
            if (mInsurance > 0) "${getString(R.string.value_insurance_feeincluding_vat_)}&nbsp<font color='#Fe0000'>${
                ParcelTextFormatter.getMoneyText(
                    mInsurance
                )
            }</font><br>" else ""
        val fee = freightHTML + upCountryHTML + codHTML + materialFeeHTML + freightInsureHTML + insuranceFeeHTML + discountHTML + totalFeeHtml
        requireView().findViewById<TextView>(ViewIds.feeView).text =
            Html.fromHtml(fee)
    }

    /**
     * Opens the first missing input by simulating a click, with item type before weight; it does
     * nothing when both are set.
     */
    fun toCheckInput() {
        if (mItemType == null) {
            view?.findViewById<TabView>(ViewIds.typeChoose)?.performClick()
        } else if (mWeightData == null) {
            view?.findViewById<TabView>(ViewIds.chooseWeight)?.performClick()
        }
    }

    /**
     * Shows a print dialog that cannot be cancelled and carries the current pack code, and plays
     * the printing sound; as in hintPrintOrderAddress, the holder lets the dialog content dismiss
     * itself.
     */
    fun hintPrintOrder(
        needPrintOrder: Boolean,
        mandatoryPrintingEnabled: Boolean?
    ) {
        val dialog = Ref.ObjectRef<DialogInterface?>()
        val text = requireView().findViewById<TabView>(ViewIds.packCodeID).tvMiddle.text.toString()
        dialog.element = requireActivity().alert(
            HintPrintOrderDialog(
                this,
                mandatoryPrintingEnabled,
                dialog,
                text,
                needPrintOrder
            )
        ).show()
        MiscUtils.playSound(R.raw.replace_printing)
        (dialog.element as? AlertDialog)?.apply {
            this.setCanceledOnTouchOutside(false)
            this.setCancelable(false)
        }
    }

    /**
     * Maps rate-calculation error codes 1 to 9 to specific toasts, covering address, weight,
     * material, product, insurance and size problems; any other code shows the generic
     * calculation-error message.
     */
    fun handleRateCaculatorException(i: Int) {
        when (i) {
            1 -> {
                Toast.makeText(
                    requireActivity(),
                    R.string.hintInputSendAddress,
                    Toast.LENGTH_SHORT
                ).show()
            }
            2 -> {
                Toast.makeText(
                    requireActivity(),
                    R.string.hintInputCollectAddress,
                    Toast.LENGTH_SHORT
                ).show()
            }
            3 -> {
                Toast.makeText(requireActivity(), R.string.weight_less1, Toast.LENGTH_SHORT).show()
            }
            4 -> {
                Toast.makeText(
                    requireActivity(),
                    R.string.material_type_wrong,
                    Toast.LENGTH_SHORT
                ).show()
            }
            5 -> {
                Toast.makeText(
                    requireActivity(),
                    R.string.product_type_wrong,
                    Toast.LENGTH_SHORT
                ).show()
            }
            6 -> {
                Toast.makeText(
                    requireActivity(),
                    R.string.insure_number_wrong,
                    Toast.LENGTH_SHORT
                ).show()
            }
            7 -> {
                Toast.makeText(
                    requireActivity(),
                    R.string.size_have_null,
                    Toast.LENGTH_SHORT
                ).show()
            }
            8 -> {
                Toast.makeText(
                    requireActivity(),
                    R.string.size_have_less0,
                    Toast.LENGTH_SHORT
                ).show()
            }
            9 -> {
                Toast.makeText(
                    requireActivity(),
                    R.string.sizeOutRange,
                    Toast.LENGTH_SHORT
                ).show()
            }
            else -> {
                Toast.makeText(requireActivity(), R.string.retacaculator_exception, Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }
    override fun onDestroyView() {
        super.onDestroyView()
    }

}
