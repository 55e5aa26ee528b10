/*
 * Edits a parcel that is already collected within a pickup: it loads the parcel by its number,
 * fills the form and the inherited fields from it, and sends the edited parcel back to the server.
 * On view preparation it reads the parcel at the "position" argument from the activity's pickup
 * detail and fetches that parcel's data. The loaded weight is kept twice, once as the editable
 * value and once as a snapshot. dealWithOverweight decides by the over-weight status whether to
 * ask the user first, then calls submitOrderId. That method rejects any drop below the snapshot,
 * sends the change and, on success, writes the new parcel and totals back into the shared pickup
 * detail.
 */
package com.velmebex.express.bigbar.courier

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.BaseResponse
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.ResponseData
import com.velmebex.core.net.call.FlashErrorResponse
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.configuration.data.ConfigItem
import com.velmebex.express.courier.R
import com.velmebex.express.pack.getStringReplaceWeight
import com.velmebex.express.parcel.ParcelService
import com.velmebex.express.parcel.data.OverWeightData
import com.velmebex.express.parcel.data.QuickBody
import com.velmebex.express.parcel.data.ValidateResData
import com.velmebex.express.pickup.PickupActivity
import com.velmebex.express.static_resource_lib.MaterialData
import com.velmebex.express.task.data.ParcelData
import com.velmebex.express.task.data.WeightData
import com.velmebex.express.user.UserDataServiceFileImpl
import com.velmebex.express.util.MiscUtils
import com.velmebex.express.util.ParcelTextFormatter
import com.velmebex.pricing.ParcelRateInput
import com.velmebex.widget.dialog.HintDialog
import com.velmebex.widget.dialog.LoadingDialog

import com.google.gson.reflect.TypeToken

import kotlinx.android.synthetic.main.fragment_device_label_order_edit.*
import kotlinx.android.synthetic.main.weight_change_dialog.view.*

import org.jetbrains.anko.alert

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Reuses the label-order form from the parent class; the inherited fields are filled from a server
 * record rather than typed from scratch.
 */
class EditDeviceOrderFragment : DeviceLabelOrderFragment() {

    /**
     * Weight and size as loaded from the server; submitOrderId uses it as a lower bound, and the
     * 101852/101854 branches restore the form to it.
     */
    private var originalWeightData: WeightData? = null // 原始信息

    /**
     * Parcel number of the loaded parcel, set only once getBarData gets a response; both delete
     * paths read it with !!.
     */
    var mBarId: String? = null

    /**
     * Basic info of the loaded parcel; it supplies the address codes for pricing and dst_name for
     * submission, and stays null until loading succeeds.
     */
    private var mBarParcelData: ParcelData? = null

    override fun getLayoutRes(): Int
        = R.layout.fragment_device_label_order_edit

    /**
     * The "position" argument must be present, because the lookup reads it with arguments!!.
     * Nothing is loaded if the activity is not a PickupActivity or has no pickup detail.
     */
    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(view, savedInstanceState)
        (_mActivity as? PickupActivity)?.mQuickPickupDetail?.let {
            getBarData(it.collected_parcels[arguments!!.getInt("position")].pno)
        }

        titleBar.back.setOnClickListener {
            _mActivity.onBackPressed()
        }
        // Reports OK with an empty bundle from the start; a later save or delete calls this again
        // and replaces the result.
        setFragmentResult(Activity.RESULT_OK, Bundle())

        // When the customer cannot use freight insurance, returning true on ACTION_UP consumes the
        // touch, so the checkbox does not toggle and a toast explains why.
        freightInsureCheck.setOnTouchListener { _, event ->
            if (event!!.action == MotionEvent.ACTION_UP) {
                if (customerInfo?.can_freight_insure_enabled == false) {
                    val text: CharSequence = getString(R.string.this_customer_not_supported_freight_insurance)
                    val toast = Toast.makeText(requireActivity(), text, Toast.LENGTH_SHORT)
                    toast.show()
                    return@setOnTouchListener true
                }
            }
            // Every other touch, and any touch when insurance is allowed, falls through to the
            // checkbox's normal handling.
            false
        }
    }

    /**
     * Pricing uses the stored source and destination codes of the loaded parcel, not the form;
     * before loading finishes every code is null.
     */
    override fun inflateCalculateParams(params: ParcelRateInput) {
        params.srcProvinceCode = mBarParcelData?.src_province_code
        params.srcCityCode = mBarParcelData?.src_city_code
        params.srcDistrictCode = mBarParcelData?.src_district_code
        params.srcPostalCode = mBarParcelData?.src_postal_code
        params.dstProvinceCode = mBarParcelData?.dst_province_code
        params.dstCityCode = mBarParcelData?.dst_city_code
        params.dstDistrictCode = mBarParcelData?.dst_district_code
        params.dstPostalCode = mBarParcelData?.dst_postal_code
    }


    override fun submitOrderId(loadingDialog: LoadingDialog, quickBody: QuickBody) {
        // Article types 10 and 11 need height + width + length of at least 4; for example 1+1+1 =
        // 3 is rejected with a toast, while 2+1+1 = 4 passes.
        if ((mItemType?.id == 10L || mItemType?.id == 11L)) {
            if (mWeightData == null) return
            val sum = mWeightData!!.height!! + mWeightData!!.width!! + mWeightData!!.length!!
            if (sum < 4) {
                loadingDialog.dismiss()
                quicklyPickSubmit?.isEnabled = true
                Toast.makeText(context, context?.getString(R.string.type_fruit_size_limit).toString(), Toast.LENGTH_SHORT).show()
                return
            }
        }
        // A ticket id of 0, which is also the default when the key is absent, is sent as null. A
        // missing arguments bundle also leaves null.
        val ticketId = arguments?.getInt("ticketId", 0)
        quickBody.ticket_pickup_id = if (ticketId == 0) null else ticketId
        quickBody.dst_name = mBarParcelData?.dst_name
        // Makes sure an arguments bundle exists, since the success path writes the returned ticket
        // id into it through arguments!!.
        val data = arguments ?: Bundle()
        this@EditDeviceOrderFragment.arguments = data
        lifecycleScope.launchWhenCreated {
            try {

                judgeSubmit(false)
                // Only an edit of a loaded parcel is checked. A lower weight or a smaller size
                // than the snapshot is thrown as a local FlashErrorResponse, so the catch block
                // below handles it like a server error. Store category 6 maps to 101854 and any
                // other category to 101852.
                if (originalWeightData != null) {
                    if (quickBody.weight!! < originalWeightData!!.weight
                            || ParcelTextFormatter.getSize(quickBody) < ParcelTextFormatter.getSize(originalWeightData)) {
                        throw FlashErrorResponse(BaseResponse().apply {
                            code = if (UserDataServiceFileImpl.instance.userInfo?.store_category == 6) {
                                101854
                            } else {
                                101852
                            }
                        })
                    }
                }

                // Builds a Retrofit service on the shared OkHttp client and the configured base
                // URL. The TypeToken makes error bodies parse as ResponseData<OverWeightData?>,
                // which the 101855 and 101856 branches cast to.
                val response = Retrofit.Builder()
                        .client(OKHttpWrapper.getClientInstance())
                        .addConverterFactory(GsonConverterFactory.create())
                        .baseUrl(fetchCallUrl())
                        .build()
                        .create(ParcelService::class.java)
                        .modifyParcel(quickBody)
                        .awaitFlashResponse(false, true, false, false, object : TypeToken<ResponseData<OverWeightData?>>() {}.type)

                // A null response skips every update; the finally block still closes the loading
                // dialog.
                response?.let {
                    // Keeps the ticket id returned by the server, so that a later save from this
                    // fragment sends it in quickBody.
                    arguments!!.putInt("ticketId", it.data.ticket_pickup_id)

                    (_mActivity as? PickupActivity)?.mQuickPickupDetail?.let { pickupDetail ->
                        pickupDetail.collected_parcels.removeAt(arguments!!.getInt("position"))
                        pickupDetail.collected_parcels.add(arguments!!.getInt("position"), it.data.parcel_info)
                        // The pickup totals are copied from the response rather than recomputed on
                        // the client.
                        pickupDetail.total_amount = it.data.total_amount
                        pickupDetail.deducted_total_amount = it.data.deducted_total_amount
                        pickupDetail.receivable_amount = it.data.receivable_amount
                        pickupDetail.deductions_amount = it.data.deductions_amount
                        pickupDetail.total_weight = it.data.total_weight
                        pickupDetail.coupon_use_amount = it.data.coupon_use_amount
                        pickupDetail.vat_cod_poundage_amount = it.data.vat_cod_poundage_amount
                    }
                    // The success result carries the edited position, so the receiver can tell
                    // which entry changed.
                    setFragmentResult(Activity.RESULT_OK, Bundle().also {
                        it.putInt("position", arguments!!.getInt("position"))
                    })
                    _mActivity.onBackPressed()
                }

            } catch (response: FlashErrorResponse) {
                val errorResponse = response.errorResponse
                when (errorResponse.code) {
                    // The weight-decrease rejections put the original weight and size back into
                    // both the chooser text and mWeightData. A new WeightData is built so that
                    // later edits leave the snapshot unchanged.
                    101852 -> {
                        hintWeightDialog(getString(R.string.self_limit_change_weight_to_small), getString(R.string.is_not_accuracy_will_be_punished))
                        chooseWeight.tvMiddle.text = ParcelTextFormatter.getWeightAndSize(originalWeightData)
                        mWeightData = WeightData(originalWeightData!!.weight, originalWeightData?.height, originalWeightData?.width, originalWeightData?.length)
                    }
                    101854 -> {
                        hintWeightDialog(getString(R.string.fh_limit_change_weight_to_small))
                        chooseWeight.tvMiddle.text = ParcelTextFormatter.getWeightAndSize(originalWeightData)
                        mWeightData = WeightData(originalWeightData!!.weight, originalWeightData?.height, originalWeightData?.width, originalWeightData?.length)
                    }
                    // The server asks for confirmation. Confirming copies the exception code from
                    // the error data into skipping_tips and submits again through this same
                    // method.
                    101855 -> {
                        errorResponse as ResponseData<OverWeightData?>
                        requireActivity().alert {
                            message = errorResponse.message
                            positiveButton(getString(com.velmebex.express.update.R.string.confirm)) { _ ->
                                val skippingCode = errorResponse.data?.exception_info?.code!!
                                quickBody.skipping_tips = listOf(skippingCode)
                                submitOrderId(loadingDialog, quickBody)
                            }
                            negativeButton(getString(com.velmebex.express.update.R.string.cancel)) {
                            }
                        }.show()
                    }
                    // Answering yes here deletes the whole parcel instead of saving the edit.
                    101856 -> {
                        errorResponse as ResponseData<OverWeightData?>
                        requireActivity().alert {
                            message = errorResponse.message
                            positiveButton(getString(R.string.yes)) { _ ->
                                deleteParcel(mBarId!!)
                            }
                            negativeButton(getString(R.string.no)) {
                            }
                        }.show()
                    }
                    else -> Toast.makeText(requireActivity(), errorResponse.message, Toast.LENGTH_LONG).show()
                }
            } finally {
                // Runs after success, after a local throw and after a server error alike. The
                // alerts above do not block, so the dialog closes before the user answers them.
                loadingDialog.dismiss()
                judgeSubmit(false)
            }
        }
    }

    /**
     * The delete counts as successful only when the response code is 1 and data is non-null. In
     * that case the parcel leaves the pickup detail, the totals are refreshed and the screen goes
     * back.
     */
    private fun deleteParcel(pno: String) {
        // Non-cancelable loading dialog, shown only while the delete request is running.
        val room = LoadingDialog(_mActivity)
        room.setCanceledOnTouchOutside(false)
        room.show()
        lifecycleScope.launchWhenCreated {
            val response = Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                    .create(ParcelService::class.java)
                    .deleteParcel(pno)
                    .awaitFlashResponse()
            room.dismiss()
            // On any other outcome the only visible change is that the dialog closes.
            if (response?.code == 1 && response.data != null) {
                Toast.makeText(requireActivity(), R.string.deleteSuccess, Toast.LENGTH_SHORT).show()
                val pickupDetail = (_mActivity as PickupActivity).mQuickPickupDetail
                if (pickupDetail != null) {
                    val collected_parcels = pickupDetail.collected_parcels
                    // Matches are collected first and removed afterwards, because removing while
                    // the for loop iterates would throw ConcurrentModificationException. Every
                    // entry whose pno equals mBarId is removed, not only the first one.
                    val removeParcelData: MutableList<ParcelData> = ArrayList()
                    for (parcelData in collected_parcels) {
                        if (mBarId == parcelData.pno) {
                            removeParcelData.add(parcelData)
                        }
                    }
                    pickupDetail.collected_parcels.removeAll(removeParcelData)
                    pickupDetail.deductions_amount = response.data!!.deductions_amount
                    pickupDetail.deducted_total_amount = response.data!!.deducted_total_amount
                    pickupDetail.receivable_amount = response.data!!.receivable_amount
                    pickupDetail.total_amount = response.data!!.total_amount
                    pickupDetail.total_weight = response.data!!.total_weight
                    pickupDetail.coupon_use_amount = response.data!!.coupon_use_amount
                    pickupDetail.vat_cod_poundage_amount = response.data!!.vat_cod_poundage_amount
                    // Reports OK with an empty bundle, since no position remains to refresh;
                    // clicking back then runs the handler set in onViewPrepared.
                    setFragmentResult(Activity.RESULT_OK, Bundle())
                    titleBar.back.performClick()
                }
            }
        }
    }

    /**
     * Plays the failure sound and shows a custom dialog whose close and confirm buttons both just
     * dismiss it. A null punishmentHint shows as empty text.
     */
    fun hintWeightDialog(titles: String? = null, punishmentHint: String? = null) {
        MiscUtils.playSound(R.raw.operate_fail)
        // Declared before the builder so the click listeners can capture it; it holds the shown
        // dialog by the time any button is pressed.
        var alertDialog: DialogInterface? = null
        alertDialog = _mActivity.alert {
            val dialHintView = LayoutInflater.from(this@EditDeviceOrderFragment.context).inflate(R.layout.weight_change_dialog, null)
            dialHintView.operateHint.text = titles
            dialHintView.punishmentHint.text = punishmentHint ?: ""
            dialHintView.closeDialog.setOnClickListener {
                alertDialog?.dismiss()
            }
            dialHintView.confirm.setOnClickListener {
                alertDialog?.dismiss()
            }
            customView = dialHintView
        }.show()
    }

    /**
     * Fetches the parcel by its number and copies the record into the form and the inherited
     * fields. The submit button is enabled only after this succeeds.
     */
    private fun getBarData(barId: String) {
        val waitingDialog = LoadingDialog(_mActivity)
        waitingDialog.setCanceledOnTouchOutside(false)
        waitingDialog.show()
        lifecycleScope.launchWhenCreated {
            try {

            val response = Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                    .create(ParcelService::class.java)
                    .getBarParcelData(barId)
                    .awaitFlashResponse()

            response?.let {
                packCodeID.tvMiddle.text = barId
                mBarId = barId
                    mBarParcelData = it.data.parcel_basic_info_dto
                    val basicInfo = it.data.parcel_basic_info_dto
                    // The editable weight and the snapshot are built as two separate objects from
                    // the same values, so editing one never changes the other.
                    mWeightData = WeightData(basicInfo.exhibition_weight, basicInfo.store_height,
                            basicInfo.store_width, basicInfo.store_length)
                    originalWeightData = WeightData(basicInfo.exhibition_weight, basicInfo.store_height,
                            basicInfo.store_width, basicInfo.store_length)
                    // The article category from the record becomes the selected item type, which
                    // the type 10/11 size rule in submitOrderId checks.
                    mItemType = ConfigItem(basicInfo.article_category.toLong(), basicInfo.article_category_text)
                    // Material is set only when the record has a category; otherwise any earlier
                    // material is kept.
                    if (basicInfo.material_category != null){
                        mMaterialData = MaterialData(basicInfo.material_category!!,
                                basicInfo.material_category_text, "", basicInfo.material_amount, 0)
                    }

                    // Rebuilds the validated sender and recipient data from the record. Each null
                    // district code and district name becomes an empty string.
                    mValidateResData = ValidateResData(
                            true,
                            basicInfo.src_name,
                            basicInfo.src_phone,
                            basicInfo.src_country_code,
                            basicInfo.src_province_code,
                            basicInfo.src_city_code,
                            basicInfo.src_district_code ?: "",
                            basicInfo.src_detail_address,
                            basicInfo.src_postal_code,
                            basicInfo.src_country_name,
                            basicInfo.src_province_name,
                            basicInfo.src_city_name,
                            basicInfo.src_district_name ?: "",
                            basicInfo.dst_name,
                            basicInfo.dst_phone,
                            basicInfo.dst_country_code,
                            basicInfo.dst_province_code,
                            basicInfo.dst_city_code,
                            basicInfo.dst_district_code ?: "",
                            basicInfo.dst_postal_code,
                            basicInfo.dst_detail_address,
                            basicInfo.dst_country_name,
                            basicInfo.dst_province_name,
                            basicInfo.dst_city_name,
                            basicInfo.dst_district_name ?: "",
                            basicInfo.cod_amount,
                            null,
                            basicInfo.weight,
                            basicInfo.article_category,
                            basicInfo.article_category_text,
                            basicInfo.freight_insure_enabled,
                            express_category = basicInfo.express_category,
                            client_id = basicInfo.client_id,
                            cod_enabled = basicInfo.cod_enabled)

                    deliverUserPhone.text = "${basicInfo.src_name} ${basicInfo.src_phone}"
                    // Shows the detail address, two spaces, then the district followed by a space
                    // only when one exists, then city, province and postal code separated by
                    // single spaces.
                    deliverAddress.text = "${basicInfo.src_detail_address}  ${if (basicInfo.src_district_name.isNullOrEmpty()) "" else "${basicInfo.src_district_name} "}${basicInfo.src_city_name} ${basicInfo.src_province_name} ${basicInfo.src_postal_code}"
                    receiveUserPhone.text = "${basicInfo.dst_name} ${basicInfo.dst_phone}"
                    receiveAddress.text = "${basicInfo.dst_detail_address}  ${if (basicInfo.dst_district_name.isNullOrEmpty()) "" else "${basicInfo.dst_district_name} "}${basicInfo.dst_city_name} ${basicInfo.dst_province_name} ${basicInfo.dst_postal_code}"

                    freightInsureCheck.isChecked = basicInfo.freight_insure_enabled
                    // A freight insurance amount of 0 or less leaves the field blank rather than
                    // showing a zero amount.
                    freightInsureNumber.text = if (basicInfo.freight_insure_amount > 0) ParcelTextFormatter.getMoneyText(basicInfo.freight_insure_amount) else ""

                    // This only ever shows the COD row when the customer allows COD; it never
                    // hides it.
                    customerInfo?.let {c -> if (c.cod_enabled) codDisplay.visibility = View.VISIBLE }
                    chooseMaterial.tvMiddle.text = basicInfo.material_category_text
                    mParcelFee = basicInfo.parcel_amount_before
                    mCodFee = basicInfo.cod_poundage_amount
                    // The COD display and mCodNumber are set only for a positive COD amount; a
                    // zero amount leaves them as they were.
                    if (basicInfo.cod_amount > 0) {
                        codDisplay.tvMiddle.text = ParcelTextFormatter.getMoneyText(basicInfo.cod_amount)
                        mCodNumber = basicInfo.cod_amount
                    }
                    mFreightInsureNumber = basicInfo.freight_insure_amount
                    // Replaces the text set from barId with the pno the server returned.
                    packCodeID.tvMiddle.text = basicInfo.pno
                    chooseWeight.tvMiddle.text = ParcelTextFormatter.getWeightAndSizeOneLine(mWeightData)
                    typeChoose.tvMiddle.text = mItemType!!.text
                    quicklyPickSubmit.isEnabled = true
                    mInsurance = basicInfo.insure_amount
                    _insurance_layout.setParam(basicInfo.insure_amount, basicInfo.insure_declare_value, customerInfo?.insure_rate, customerInfo?.insure_category, true)
                    _speed_layout.setSpeedIsEnable(basicInfo.dst_postal_code, mUserProfile?.speed_enabled, false, basicInfo.express_category)
                    // Prices the parcel last, after every field it may read has been filled from
                    // the record.
                    setPrice()

            }

            } finally {
                // Always closes the dialog; without a catch block, any failure of the request
                // still propagates after this runs.
                waitingDialog.dismiss()
            }
        }
    }

    /**
     * Routes a submission by the over-weight status: 2 asks for confirmation and then submits, 3
     * offers to cancel the parcel, and any other status submits at once.
     */
    override fun dealWithOverweight(loadingDialog: LoadingDialog, quickBody: QuickBody) {
        // The warning text is built from the status and the allowed minimum and maximum weights.
        val warningMsg = getStringReplaceWeight(mIsOverWeightStatus, mMinWeight, mMaxWeight)
        when (mIsOverWeightStatus) {
            2 -> {
                // 超重提醒
                requireActivity().alert {
                    message = warningMsg
                    positiveButton(getString(R.string.yes)) { _ ->
                        loadingDialog.show()
                        // Marks tip 2 as acknowledged so the resubmission goes ahead; the loading
                        // dialog is shown again because submitOrderId closes it when it finishes.
                        quickBody.skipping_tips = listOf(2)
                        submitOrderId(loadingDialog, quickBody)
                    }
                    negativeButton(getString(R.string.no)) {
                        quicklyPickSubmit.isEnabled = true
                    }
                }.show()
            }

            3 -> {
                // 超重取消
                requireActivity().alert {
                    message = warningMsg
                    positiveButton(getString(com.velmebex.express.update.R.string.confirm)) { _ ->
                        val revokeTipsDialog = HintDialog(_mActivity)
                        revokeTipsDialog.setMessage(getString(R.string.revoke_tips))
                        revokeTipsDialog.setListener(object : HintDialog.ButtonClickListener {
                            override fun leftClick() {
                                deleteParcel(mBarId!!)
                            }

                            override fun rightClick() {}
                        })
                        revokeTipsDialog.show()
                        quicklyPickSubmit.isEnabled = true
                    }
                    negativeButton(getString(com.velmebex.express.update.R.string.cancel)) {
                        quicklyPickSubmit.isEnabled = true
                    }
                }.show()
            }
            else -> {
                loadingDialog.show()
                submitOrderId(loadingDialog, quickBody)
            }
        }
    }

}
