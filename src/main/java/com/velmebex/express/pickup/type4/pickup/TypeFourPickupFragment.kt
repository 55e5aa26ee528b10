/*
 * Collects pickup details for one type-four order and submits the pickup to the server. The screen
 * is pre-filled from the order in the arguments, and the article categories are loaded before the
 * listeners are attached. Weight, category, material, photo or insurance changes all go through
 * judgeSubmit. judgeSubmit enables the submit button and recomputes the price locally with
 * RateCalculator, and setPrice renders the result. Submitting uploads photos one at a time: each
 * upload sets the photo's objectKey and calls pickupParcel again, until every photo has a key and
 * the pickup body is posted. A successful pickup updates the host PickupActivity's detail and
 * removes this fragment.
 */
package com.velmebex.express.pickup.type4.pickup

import android.app.Activity
import android.app.Dialog
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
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

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.bigbar.ImageDisplayActivity
import com.velmebex.express.bigbar.adapter.DstPickAdapter
import com.velmebex.express.bigbar.adapter.SrcPickerAdapter
import com.velmebex.express.configuration.ConfigurationReader
import com.velmebex.express.configuration.data.ConfigItem
import com.velmebex.express.courier.R
import com.velmebex.express.freight.FreightInsuranceDialog
import com.velmebex.express.parcel.data.QuickKey
import com.velmebex.express.permission.PermissionFragment
import com.velmebex.express.permission.toTakePhotoWithPermissionCheck
import com.velmebex.express.pickup.PickupActivity
import com.velmebex.express.pickup.fill.ChooseMaterialFragment
import com.velmebex.express.reimbursement.ImagePreData
import com.velmebex.express.static_resource_lib.MaterialData
import com.velmebex.express.task.TypeFourService
import com.velmebex.express.task.data.AddressData
import com.velmebex.express.task.data.FourTypeWeightData
import com.velmebex.express.task.data.PickTypeFourParcelBody
import com.velmebex.express.task.data.SHIP_ID
import com.velmebex.express.task.data.TypeFourOrderInfo
import com.velmebex.express.task.data.TypeFourPickReturnData
import com.velmebex.express.task.data.WeightData
import com.velmebex.express.user.UserDataServiceFileImpl
import com.velmebex.express.util.ParcelTextFormatter
import com.velmebex.express.weight.WeightInputDialog
import com.velmebex.parcel.limit.DefaultParcelLimits
import com.velmebex.pricing.ParcelRateInput
import com.velmebex.pricing.RateCalculator
import com.velmebex.pricing.RateHelper
import com.velmebex.widget.dialog.BottomDialog
import com.velmebex.widget.dialog.LoadingDialog
import com.lzy.imagepicker.ImagePicker
import com.lzy.imagepicker.bean.ImageItem
import com.lzy.imagepicker.ui.ImageGridActivity

import kotlinx.android.synthetic.main.choose_seven_size.view.*
import kotlinx.android.synthetic.main.fragment_type_four_pickup.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.jetbrains.anko.doAsync

import retrofit2.Retrofit
import android.widget.GridView
import android.widget.ImageView
import android.widget.Toast
import com.velmebex.express.pickup.adapter.TypeAdapter
import com.velmebex.express.courier.R as ViewIds
import com.velmebex.express.upload.OssUploader
import org.jetbrains.anko.AnkoAsyncContext

class TypeFourPickupFragment : PermissionFragment() {

    /**
     * Fee fields hold integer amounts that the display formats or divides by 100. For example, a
     * COD amount of 15000 shows as 150.
     */
    private var codFee: Int = 0

    private var parcelFee: Int = 0

    private var upCountry: Boolean = false
    private var upCountryAmount: Int = 0

    private var freightInsureFee: Int = 0
    private var insuranceFee: Int = 0
    private var discountFee: Int = 0

    /**
     * Null means COD is off for this order. calculatePrice then disables COD in the rate input.
     */
    private var codAmount: Int? = null

    private var deliverAddress: AddressData? = null
    private var receiverAddress: AddressData? = null
    private var typeData: ConfigItem? = null
    /**
     * Copied from the profile in onViewPrepared, defaulting to 0, and passed both to the rate
     * input and to the weight dialog.
     */
    private var weighingCategory = 0
    /**
     * Filled on an IO thread in onViewPrepared. TypeClickListener dereferences it with !!, so it
     * must be loaded before the category dialog is used.
     */
    var configList: List<ConfigItem>? = null
    private var materialData: MaterialData? = null
    private var weightData: FourTypeWeightData? = null

    /**
     * Picked photos. An entry without an objectKey has not been uploaded yet, and pickupParcel
     * uploads such entries before submitting.
     */
    private val photoImages = ArrayList<QuickKey>()

    /**
     * Computed from the receiver postal code in fillAddresses and sent to the rate calculator.
     */
    private var sameProvince = true

    /**
     * This is a var because calculatePrice overwrites it with the store rule. Once replaced, it
     * stays replaced for the life of the fragment.
     */
    private var standardPriceRule = UserDataServiceFileImpl.instance.userInfo!!.price_rule_case.standard_price_rule
    private val storePriceRule = UserDataServiceFileImpl.instance.userInfo!!.price_rule_case.store_price_rule

    /**
     * Replaced by the profile's speed_price_rule whenever that rule is non-empty.
     */
    private var storeSpeedPriceRule =
        UserDataServiceFileImpl.instance.userInfo!!.price_rule_case.store_speed_price_rule

    private var dstPostalCode: String? = null

    /**
     * 计费
     */
    private fun calculatePrice() {
        // For the two matching client ids, or when the task's settlement_category is 2, no price
        // is computed. setPrice skips the same cases, so the fee text stays as it is.
        if (SHIP_ID.equals((_mActivity as? PickupActivity)?.mTypeFourPickDetail?.profile_info?.client_id, true) ||
            "AA0217".equals((_mActivity as? PickupActivity)?.mTypeFourPickDetail?.profile_info?.client_id, true)
            || (_mActivity as? PickupActivity)?.mPickTaskDetail?.settlement_category == 2
        ) {
            return
        }
        if (isDetached || !isAdded) {
            return
        }
        val params = ParcelRateInput()
        // Pricing needs a weight or size. Until one is chosen, the displayed fees keep their
        // previous values.
        if (weightData == null) {
            return
        }
        (_mActivity as? PickupActivity)
            ?.mTypeFourPickDetail?.profile_info?.apply {
                params.clientGrade = client_grade
                // When a store price rule exists and the profile does not use its own price, the
                // discount rate is forced to 0. In that case the store rule is also used as the
                // standard rule further down.
                params.discountRate =
                    if (!storePriceRule.isNullOrEmpty() && !use_self_price) {
                        0
                    } else {

                        discount_rate
                    }

                params.codEnabled = cod_enabled
                params.codPoundageMinimum = cod_poundage_minimum
                params.codPoundageRate = cod_poundage_rate
                params.codUniformAmount = cod_uniform_amount
                params.codSettlementCategory = cod_settlement_category
                params.insureRate = insure_rate
                params.excludeUpcountryEnabled = exclude_upcountry_enabled
                params.speedClientGrade = speed_client_grade
                params.speedDiscountRate = speed_discount_rate
                if (!TextUtils.isEmpty(speed_price_rule)) {
                    storeSpeedPriceRule = speed_price_rule
                }

            }
        // With insurance off, the insure rate is zeroed so the profile's rate cannot add a fee.
        if (_insurance_layout.getIsEnable()) {
            params.insured = true
            params.insureDeclareValue = _insurance_layout.declaredValue
        } else {
            params.insured = false
            params.insureRate = 0
        }
        params.expressCategory = 1
        params.weighingCategory = weighingCategory
        params.weight = weightData!!.weight
        params.length = weightData!!.length
        params.width = weightData!!.width
        params.height = weightData!!.height
        params.sameProvince = sameProvince
        params.materialCategory = materialData?.materialId
        params.dstPostalCode = dstPostalCode
        params.freightInsureEnabled = weightData != null && freightInsureCheck.isChecked
        // A null codAmount turns COD off even if the profile enables it.
        if (codAmount != null) {
            params.codAmount = codAmount!!
        } else {
            params.codEnabled = false
        }
        if (!storePriceRule.isNullOrEmpty() && (_mActivity as? PickupActivity)?.mTypeFourPickDetail?.profile_info?.use_self_price != true) {
            standardPriceRule = storePriceRule!!
        }

        // The calculation runs only while the fragment is resumed. If it throws, the error is
        // printed, the fee fields keep their old values, and setPrice still renders them.
        lifecycleScope.launchWhenResumed {
            try {
                val result = RateCalculator().calcParcelRate(
                    params, standardPriceRule, storeSpeedPriceRule,
                    ConfigurationReader.instance().getConfigUpcountry(),
                    (_mActivity as? PickupActivity)?.mTypeFourPickDetail?.profile_info?.discount_limit_rule
                )
                codFee = result.codPoundageAmount
                parcelFee = result.parcelAmount
                upCountry = result.isUpcountry
                upCountryAmount = result.upcountryAmount

                freightInsureFee = result.freightInsureAmount
                insuranceFee = result.insureAmount
                // Freight insurance is shown only if the box is checked and the calculated fee is
                // positive. Otherwise the label is cleared.
                freightInsureNumber.text = if (freightInsureFee > 0) {
                    if (freightInsureCheck.isChecked) {
                        ParcelTextFormatter.getMoneyText(freightInsureFee)
                    } else {
                        ""
                    }
                } else {
                    ""
                }
            } catch (c: Exception) {
                c.printStackTrace()
            }
            setPrice()
        }

    }

    private fun showSizeDialog() {
        val view = LayoutInflater.from(_mActivity)
            .inflate(R.layout.choose_seven_size, null)
        val dialog = BottomDialog(_mActivity)
        dialog.setContentView(view)
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
        view.envelop.apply {
            setOnClickListener {
                weightData = FourTypeWeightData(null, 1, 33, 25)
                setViewData()
                judgeSubmit()
                dialog.dismiss()
            }
        }
        view.satchel.apply {
            setOnClickListener {
                weightData = FourTypeWeightData(null, 1, 44, 31)
                setViewData()
                judgeSubmit()
                dialog.dismiss()
            }
        }
        view.sizeS.apply {
            setOnClickListener {
                weightData = FourTypeWeightData(null, 6, 20, 14)
                setViewData()
                judgeSubmit()
                dialog.dismiss()
            }
        }
        view.sizeM.apply {
            setOnClickListener {
                weightData = FourTypeWeightData(null, 11, 30, 20)
                setViewData()
                judgeSubmit()
                dialog.dismiss()
            }
        }
        view.sizeL.apply {
            setOnClickListener {
                weightData = FourTypeWeightData(null, 14, 35, 22)
                setViewData()
                judgeSubmit()
                dialog.dismiss()
            }
        }
        view.sizeXL.apply {
            setOnClickListener {
                weightData = FourTypeWeightData(null, 17, 40, 24)
                setViewData()
                judgeSubmit()
                dialog.dismiss()
            }
        }

        view.dismissDialog.setOnClickListener(
            DismissClickListener(
                dialog
            )
        )
    }

    /**
     * Clears both the stored weight and its label. judgeSubmit must be called afterwards to
     * disable submit and reprice; TypeClickListener does this.
     */
    fun resetWeight() {
        weightData = null
        weightChoose.tvMiddle.text = ""
    }


    private fun initRecyclerView() {
        // Five photo tiles per row, with a right margin taken from dimen10.
        parcelInfRecyclerView.layoutManager =
            GridLayoutManager(context, 5, RecyclerView.VERTICAL, false)
        parcelInfRecyclerView.adapter = SrcPickerAdapter().apply {
            setImages(ArrayList())
            setIsDisplay(arguments?.getBoolean("isDisplay", false) ?: false)
        }
        parcelInfRecyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                itemPosition: Int,
                parent: RecyclerView
            ) {
                super.getItemOffsets(outRect, itemPosition, parent)
                outRect.right = resources.getDimension(R.dimen.dimen10).toInt()
            }
        })
        (parcelInfRecyclerView.adapter as SrcPickerAdapter).setOnItemClickListener(object :
            SrcPickerAdapter.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                // Position -1 is the add tile. The picker limit is whatever remains of 3 photos:
                // with 1 photo already chosen, at most 2 more can be picked.
                if (position == -1) {
                    ImagePicker.getInstance().selectLimit =
                        3 - photoImages.size
                    toTakePhotoWithPermissionCheck(REQUEST_TAKE_PHOTO)
                } else {
                    val isDisplay = arguments?.getBoolean("isDisplay", false)
                    // Opens the preview with request code 2. onActivityResult uses what the
                    // preview returns to drop deleted photos.
                    startActivityForResult(
                        Intent(
                            _mActivity,
                            ImageDisplayActivity::class.java
                        ).apply {
                            putExtra("extra_image_items", photoImages)
                            putExtra("selected_image_position", position)
                            putExtra("extra_from_items", true)
                            putExtra("isDisplay", isDisplay ?: false)

                        }, 2
                    )
                }
            }
        })


        freightInsureHint.text = SpannableStringBuilder(
            "${getString(R.string.freightInsure)}\n" +
                "${getString(R.string.freightInsureHint)} " +
                getString(R.string.freightInsureAgreement)
        ).apply {
            // Both spans are measured from the end of the text. The grey span covers the hint plus
            // its trailing space, and the clickable span covers only the agreement text at the
            // very end. For example, with a 20-character hint and a 10-character agreement, grey
            // runs from length-31 to length-10 and the link from length-10 to length.
            setSpan(
                ForegroundColorSpan(Color.parseColor("#666666")),
                this.length - ("${getString(R.string.freightInsureHint)} ${getString(R.string.freightInsureAgreement)}").length,
                this.length - (getString(R.string.freightInsureAgreement)).length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    showFreightInsureDialog()
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = _mActivity.resources.getColor(R.color.color_169b)
                    ds.isUnderlineText = false
                }

            },
                this.length - getString(R.string.freightInsureAgreement).length,
                this.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        // Without LinkMovementMethod, the ClickableSpan would not receive taps.
        freightInsureHint.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun fillAddresses() {
        // Reads the same key that TypeFourBasePickupFragment stores the order under. If no order
        // is present, only judgeSubmit runs.
        val typeFourOrderInfo = arguments?.getSerializable("typeFourOrderInfo") as? TypeFourOrderInfo
        typeFourOrderInfo?.also {
            // 收件人信息
            receiverAddress = AddressData(
                it.dst_name,
                it.dst_phone,
                it.dst_home_phone,
                if (it.dst_country_code.isNullOrEmpty()) "TH" else it.dst_country_code.toString(),
                it.dst_province_code,
                it.dst_province_name,
                it.dst_city_code,
                it.dst_city_name,
                it.dst_district_code,
                it.dst_district_name,
                it.dst_detail_address,
                it.dst_postal_code
            )
            // 寄件人信息
            deliverAddress = AddressData(
                it.src_name,
                it.src_phone,
                null,
                if (it.src_country_code.isNullOrEmpty()) "TH" else it.src_country_code.toString(),
                it.src_province_code,
                it.src_province_name,
                it.src_city_code,
                it.src_city_name,
                it.src_district_code,
                it.src_district_name,
                it.src_detail_address,
                it.src_postal_code
            )
            sendAddress.updateViews(deliverAddress!!.name, deliverAddress!!.phone, deliverAddress!!.detail_address, ParcelTextFormatter.getStandThreeAddress(
                deliverAddress!!.province_name,
                deliverAddress!!.city_name,
                deliverAddress!!.district_name
            ))
            // A receiver with a second phone shows both numbers joined by a comma, for example
            // "0811,0822". Otherwise only the first number is shown.
            collectAddress.updateViews(receiverAddress!!.name, if (receiverAddress!!.phone2.isNullOrEmpty()) receiverAddress!!.phone else "${receiverAddress!!.phone},${receiverAddress!!.phone2}", receiverAddress!!.detail_address, ParcelTextFormatter.getStandThreeAddress(
                receiverAddress!!.province_name,
                receiverAddress!!.city_name,
                receiverAddress!!.district_name
            ))
            typeData =
                ConfigItem(id = it.article_category.toLong(), text = it.article_category_text)
            typeChoose.tvMiddle.text = it.article_category_text

            dstPostalCode = it.dst_postal_code

            sameProvince = RateHelper.isSameProvince(it.dst_postal_code.toString())
            freightInsureCheck.isChecked = it.freight_insure_enabled==true

            labelNumber.tvMiddle.text = it.pno
            // COD is enabled only when the order says so. The field shows the amount divided by
            // 100 using integer division, so 15050 shows as 150.
            if (it.cod_enabled == true) {
                codAmount = it.cod_amount
                codInout?.tvMiddle?.text = (it.cod_amount / 100).toString()
                codInout.visibility = View.VISIBLE
            }

            _insurance_layout.setParam(
                it.insure_amount,
                it.insure_declare_value,
                (_mActivity as? PickupActivity)?.mTypeFourPickDetail?.profile_info?.insure_rate,
                (_mActivity as? PickupActivity)?.mTypeFourPickDetail?.profile_info?.insure_category
            )
            // Positional order is weight, height, width, length. The display falls back to weight
            // 0 when the order has no weight.
            weightData = FourTypeWeightData(it.weight, it.height, it.width, it.length)
            weightChoose.tvMiddle.text = ParcelTextFormatter.getWeightAndSize(
                WeightData(
                    weight = it.weight ?: 0,
                    height = it.height,
                    width = it.width,
                    length = it.length
                )
            )
        }
        judgeSubmit()
    }

    private fun showFreightInsureDialog() {
        // The tag check keeps a second dialog from opening while one is already shown.
        if (_mActivity.fragmentManager.findFragmentByTag("dialog_fragment") == null) {
            FreightInsuranceDialog().apply {
                show(_mActivity.fragmentManager, "dialog_fragment")
            }
        }
    }
    /**
     * Dismisses the dialog only if it is showing. If its context wraps an Activity, it is
     * dismissed only while that activity is neither finishing nor destroyed.
     */
    fun hideProgress(mProgressDialog: Dialog) {
        if (mProgressDialog.isShowing) {
            val baseContext = (mProgressDialog.context as ContextWrapper).baseContext
            if (baseContext is Activity) {
                val activity = baseContext
                if (!activity.isFinishing && !activity.isDestroyed) {
                    mProgressDialog.dismiss()
                }
            } else {
                mProgressDialog.dismiss()
            }
        }
    }

    private fun initListener() {
        // Each tap creates a new non-cancelable loading dialog. That dialog is threaded through
        // every upload round and the final submit.
        submitPickup.setOnClickListener {
            val mProgressDialog = LoadingDialog(_mActivity)
            mProgressDialog.setCancelable(false)
            mProgressDialog.show()
            pickupParcel(mProgressDialog)
        }
        weightChoose.setOnClickListener {
            WeightInputDialog(_mActivity,
                object :WeightInputDialog.DismissListener{
                    override fun onDisMiss(
                        i: Int,
                        integer: Int?,
                        integer1: Int?,
                        integer2: Int?
                    ) {
                        // The dialog returns weight and three dimensions, and a weight of 0 is
                        // stored as null. Its last three values are passed to the constructor in
                        // reverse order, which maps them to length, width and height.
                        weightData = FourTypeWeightData(if (i == 0) null else i, integer2, integer1, integer)
                        setViewData()
                        judgeSubmit()
                    }

                }, typeData?.id?.toInt(), weightData?.weight, weightData?.length,weightData?.width, weightData?.height,
                weighingCategory,
                (_mActivity as? PickupActivity)?.mTypeFourPickDetail?.profile_info
                    ?: DefaultParcelLimits)
        }
        // For profiles with trusted_enabled false, the weight dialog opens as soon as the
        // listeners are attached.
        if ((_mActivity as? PickupActivity)?.mTypeFourPickDetail?.profile_info?.trusted_enabled == false) {
            weightChoose.performClick()
        }
        typeChoose.setOnClickListener(
            TypeClickListener(
                this
            )
        )
        materialChoose.setOnClickListener {
            // Request code 4 is handled in onFragmentResult.
            startForResult(ChooseMaterialFragment(), 4)

        }
        freightInsureCheck.setOnCheckedChangeListener { _, _ ->
            calculatePrice()
        }
    }

    /**
     * Submit is enabled only when weight, category and at least one photo are all present. Every
     * call also reprices.
     */
    fun judgeSubmit() {
        submitPickup.isEnabled = weightData != null && typeData != null &&
                    photoImages.isNotEmpty()

        calculatePrice()
    }

    private fun setPrice() {
        if (SHIP_ID.equals((_mActivity as? PickupActivity)?.mTypeFourPickDetail?.profile_info?.client_id, true) ||
            "AA0217".equals((_mActivity as? PickupActivity)?.mTypeFourPickDetail?.profile_info?.client_id, true)
            || (_mActivity as? PickupActivity)?.mPickTaskDetail?.settlement_category == 2
        ) {
            return
        }
        // Only lines with positive amounts are emitted, and the total line appears only if some
        // fee is positive. The total is parcel + COD + material + freight insurance − discount.
        // For example, 5000 + 1000 + 0 + 200 − 0 gives 6200. The total is labelled excluding VAT
        // whenever the COD fee is positive.
        feeView.text = Html.fromHtml(
            (if (parcelFee > 0) getString(R.string.freight) +
                    "&nbsp<font color='#Fe0000'>${ParcelTextFormatter.getMoneyText(parcelFee)}</font><br>" else "") +
                    (if (upCountry && upCountryAmount > 0) "<font color='#c5c5c5'>*${_mActivity.getString(R.string.remoteAreaHint)}${upCountryAmount / 100} ${getString(R.string.th_unit)}</font><br>" else "") +
                    (if (codFee > 0) getString(R.string.codFee) + "(exc.vat)&nbsp<font color='#Fe0000'>${ParcelTextFormatter.getMoneyText(codFee)}</font><br>" else "") +
                    (if (materialData != null) {
                        if (materialData!!.materialPrice > 0) {
                            "${getString(R.string.material_fee)}&nbsp<font color='#Fe0000'>${ParcelTextFormatter.getMoneyText(materialData!!.materialPrice)}</font><br>"
                        } else {
                            ""
                        }
                    } else {
                        ""
                    }) +
                    (if (freightInsureFee > 0) getString(R.string.freightInsure) + "&nbsp<font color='#Fe0000'>${ParcelTextFormatter.getMoneyText(freightInsureFee)}</font><br>" else "") +
                    (if (insuranceFee > 0) getString(R.string.value_insurance_feeincluding_vat_) + "&nbsp<font color='#Fe0000'>${ParcelTextFormatter.getMoneyText(insuranceFee)}</font><br>" else "") +
                    (if (discountFee > 0) {
                        getString(R.string.discountDeduction) + "&nbsp<font color='#Fe0000'>-${
                            ParcelTextFormatter.getMoneyText(
                                discountFee
                            )
                        }</font><br>\n" +
                                "<font color='#c5c5c5'>${_mActivity.getString(R.string.discountRange)}</font><br>"
                    } else {
                        ""
                    }) +
                    (if (parcelFee > 0 || codFee > 0 || (materialData != null && materialData!!.materialPrice > 0) || freightInsureFee>0) {
                        (getString(if (codFee > 0) R.string.excVatTotoal else R.string.totoal)) +
                                "&nbsp<font color='#Fe0000'>${ParcelTextFormatter.getMoneyText(parcelFee + codFee + (materialData?.materialPrice ?: 0) + freightInsureFee - discountFee)}</font>"
                    } else {
                        ""
                    })
        )
    }


    /**
     * Refreshes the weight and category labels from the stored data, leaving a label untouched
     * when its data is null.
     */
    fun setViewData() {
        if (weightData != null) {
            weightChoose.tvMiddle.text = ParcelTextFormatter.getWeightAndSize(
                WeightData(weight = weightData?.weight ?: 0, height = weightData!!.height, width = weightData!!.width, length = weightData!!.length)
            )
        }
        if (typeData != null) {
            typeChoose.tvMiddle.text = typeData?.text
        }
    }

    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                4 -> {
                    // Clearing the material via forgive_material happens before the new material
                    // is read. If both are present, the new material wins.
                    data?:return

                    if(data.getBoolean("forgive_material")){
                        materialData = null
                    }
                    val serializable = data.getSerializable("materialdata")
                    if (serializable != null) {
                        materialData = serializable as MaterialData
                    }
                    judgeSubmit()
                    materialChoose.tvMiddle.text = materialData?.materialText ?: ""
                }
            }
        }
        // Reprices after every fragment result, whatever its request code.
        judgeSubmit()
    }

    override fun toTakePhoto(requestCode: Int) {
        // -1 is not a real request code, so no picker is started for it.
        if (requestCode == -1) {
            return
        }
        val intent = Intent(context, ImageGridActivity::class.java)
        intent.putExtra("TAKE", true)
        startActivityForResult(intent, requestCode)
    }

    companion object {
        fun newInstance(): TypeFourPickupFragment {
            return TypeFourPickupFragment()
        }

        /**
         * Request code for the camera or picker result handled in onActivityResult.
         */
        const val REQUEST_TAKE_PHOTO = 0xd4
        /**
         * Suffix of the object name requested before each photo upload.
         */
        const val PHOTO_FILE_NAME = "typeFourImage.jpg"
    }

    override fun getLayoutRes(): Int = R.layout.fragment_type_four_pickup

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        weighingCategory = (_mActivity as? PickupActivity)?.mTypeFourPickDetail?.profile_info?.weighing_category ?: 0

        sendAddress.rightLine.visibility = View.GONE
        sendAddress.mContactRight.visibility = View.GONE
        collectAddress.rightLine.visibility = View.GONE
        collectAddress.mContactRight.visibility = View.GONE

        // The list and addresses are set up synchronously. Listeners are attached only after the
        // article categories load on an IO thread while resumed, so taps before then do nothing.
        initRecyclerView()
        fillAddresses()
        lifecycleScope.launchWhenResumed {

            configList = withContext(Dispatchers.IO){
                ConfigurationReader.instance().getConfigItemListFromJson("article_category")
            }
            initListener()
        }

    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data == null) {
            return
        }
        // New picker results are appended to the existing photos.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == ImagePicker.RESULT_CODE_ITEMS) {
            val temp =
                data.getSerializableExtra(ImagePicker.EXTRA_RESULT_ITEMS) as ArrayList<ImageItem>
            if (temp.isEmpty()) {
                return
            }
            temp.forEach {
                photoImages.add(QuickKey().apply {
                    path = it.path
                })
            }
            (parcelInfRecyclerView.adapter as? SrcPickerAdapter)?.setImages(
                photoImages)
        }

        if (resultCode == ImagePicker.RESULT_CODE_BACK && requestCode == 2) {

            //PREVIEW倒掉的数据
            val list =
                data.getSerializableExtra(ImagePicker.EXTRA_IMAGE_ITEMS) as? ArrayList<ImageItem>
                    ?: return
            // After a preview, only photos whose path is still in the returned list are kept, in
            // the returned order. A path that occurs twice in photoImages is kept twice.
            val designList: ArrayList<QuickKey> = ArrayList()

            list.forEach { item ->
                photoImages.forEach {
                    if (it.path == item.path) {
                        designList.add(it)
                    }
                }
            }

            photoImages.clear()
            photoImages.addAll(designList)
            (parcelInfRecyclerView.adapter as? SrcPickerAdapter)?.setImages(photoImages)
        }
        // Reprices whenever a non-null result arrives.
        judgeSubmit()
    }

    /**
     * These properties read and write the private fields directly and trigger no repricing or view
     * update.
     */
    var mWeightData: FourTypeWeightData?
        get() = weightData
        set(value) {
            weightData = value
        }
    var mTypeData: ConfigItem?
        get() = typeData
        set(value) {
            typeData = value
        }

    var mDeliverAddressData: AddressData?
        get() = deliverAddress
        set(value) {
            deliverAddress = value
        }

    var mReceiverAddressData: AddressData?
        get() = receiverAddress
        set(value) {
            receiverAddress = value
        }

    var mParcelFee: Int
        get() = parcelFee
        set(value) {
            parcelFee = value
        }
    var mCodFee: Int
        get() = codFee
        set(value) {
            codFee = value
        }

    var mMaterialData: MaterialData?
        get() = materialData
        set(value) {
            materialData = value
        }

    protected var mInsurance: Int
        get() = insuranceFee
        set(value) {
            insuranceFee = value
        }

    protected var mUpCountryAmount: Int
        get() = upCountryAmount
        set(value) {
            upCountryAmount = value
        }

    var mFreightInsureNumber: Int
        get() = freightInsureFee
        set(value) {
            freightInsureFee = value
        }
    protected var mDiscountFee: Int
        get() = discountFee
        set(value) {
            discountFee = value
        }

    val mPhotoImage: ArrayList<QuickKey>
        get() = photoImages

    protected var isUpCountry: Boolean
        get() = upCountry
        set(value) {
            upCountry = value
        }

    var weighing_category: Int
        get() = weighingCategory
        set(value) {
            weighingCategory = value
        }


    /**
     * Stops at the first photo without an objectKey and starts its upload. A successful upload
     * calls this method again, so with three photos where the second lacks a key, one more round
     * runs before submitting. Requires weightData and typeData to be non-null, which the enabled
     * submit button ensures.
     */
    fun pickupParcel(mProgressDialog: LoadingDialog) {

        val labelNumber = labelNumber.tvMiddle.text?.toString() ?: ""
        val photos: ArrayList<String> = ArrayList()
        photoImages.forEach {
            if (it.objectKey == null) {
                requestPhotoUpload(mProgressDialog, it)
                return
            } else {
                photos.add(it.objectKey!!)
            }
        }
        val body: PickTypeFourParcelBody =


            PickTypeFourParcelBody(
                labelNumber,
                (_mActivity as? PickupActivity)?.mPickTaskDetail?.id.toString(),
                typeData!!.id.toInt(),
                materialData?.materialId,
                weightData!!.weight,
                weightData!!.length,
                weightData!!.width,
                weightData!!.height,
                photos,
                freightInsureCheck.isChecked,
                _insurance_layout.getIsEnable(),
                _insurance_layout.getDeclaredValue()
            )
        // Shown again because upload steps dismiss the same dialog between rounds.
        mProgressDialog.show()

        lifecycleScope.launchWhenCreated {
            val response = Retrofit.Builder()
                .client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .baseUrl(fetchCallUrl())
                .build()
                .create(TypeFourService::class.java)
                .typeFourPickup(body)
                .awaitFlashResponse()
            hideProgress(mProgressDialog)
            // Only code 1 with non-null data counts as success. Otherwise the dialog is hidden and
            // the form stays open for another try.
            response?.takeIf {
                it.code == 1
            }?.data?.let {
                handlePickupResult(it)
            }
        }
    }

    /**
     * 取件成功后的揽件界面处理
     */
    private fun handlePickupResult(it: TypeFourPickReturnData) {
        (_mActivity as? PickupActivity)?.mPickTaskDetail?.start_enabled = true
        (_mActivity as PickupActivity).mTypeFourPickDetail?.also { detail ->
            // the last parcel with the returned pno is removed
            var index: Int? = null
            // If the returned pno appears more than once, the last match is removed.
            detail.not_collected_parcels?.forEachIndexed { i, value ->
                if (value.pno == it.parcel_info.pno) {
                    index = i
                }
            }
            if (index != null) {
                detail.not_collected_parcels?.removeAt(index!!)
            }

            // An empty or null list gives a count of 0.
            detail.not_collected_parcel_number = detail.not_collected_parcels.takeIf { data ->
                data != null && data.isNotEmpty()
            }?.size ?: 0

            // The newly collected parcel is put first, and the count is taken from the server
            // rather than computed locally.
            detail.collected_parcels.add(0, it.parcel_info)
            detail.collected_parcel_number = it.parcel_number

            detail.total_amount = it.total_amount
            detail.total_weight = it.total_weight
            detail.deducted_total_amount = it.deducted_total_amount
            detail.receivable_amount = it.receivable_amount
            detail.deductions_amount = it.deductions_amount
            detail.coupon_use_amount = it.coupon_use_amount

            detail.vat_cod_poundage_amount = it.vat_cod_poundage_amount


        }

        // Removes this fragment right away once the host's detail has been updated.
        fragmentManager?.beginTransaction()
            ?.remove(this)
            ?.commitNowAllowingStateLoss()
    }

    /**
     * 上传照片到网络
     */
    private fun requestPhotoUpload(
        mProgressDialog: LoadingDialog,
        quickKey: QuickKey
    ) {
        // Asks the server for upload parameters for a name such as "12345_typeFourImage.jpg",
        // where the prefix is the current time in milliseconds. On failure the dialog is dismissed
        // and nothing else happens.
        lifecycleScope.launchWhenCreated {
            mProgressDialog.show()
            val response = Retrofit.Builder()
                .client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .baseUrl(fetchCallUrl())
                .build()
                .create(TypeFourService::class.java)
                .typeFourTakePhotoPre(System.currentTimeMillis().toString() + "_" + PHOTO_FILE_NAME)
                .awaitFlashResponse()
            mProgressDialog.dismiss()
            response?.takeIf { res ->
                res.code == 1
            }?.data?.let {
                uploadPhotoToNet(mProgressDialog, quickKey, it)
            }
        }
    }

    /**
     * 上传图片到网络
     */
    private fun uploadPhotoToNet(
        mProgressDialog: LoadingDialog,
        quickKey: QuickKey,
        it: ImagePreData
    ) {
        mProgressDialog.show()
        // The upload runs on a background thread. UploadImageToNetAction posts every result back
        // to the UI thread.
        doAsync {
            UploadImageToNetAction(this@TypeFourPickupFragment, it, quickKey, mProgressDialog).invoke(this)
        }
    }



    suspend fun loadArticleCategory() = ConfigurationReader.instance().getConfigItemListFromJson("article_category")

    class TypeClickListener(val fragment: TypeFourPickupFragment):View.OnClickListener{
        override fun onClick(v: View?) {
            fragment.hideSoftInput()
            val dialog = BottomDialog(fragment._mActivity)
            dialog.setCancelable(false)
            val view = LayoutInflater.from(dialog.context).inflate(R.layout.type_view, null)

            view.findViewById<GridView>(ViewIds.id.gv_type).adapter = TypeAdapter(fragment.configList)

            view.findViewById<GridView>(ViewIds.id.gv_type).setOnItemClickListener { _, _, position, _ ->
                val weight = fragment.mWeightData?.getSize() ?: 0
                // When a category is already set and the size is below 4, choosing category id 10
                // or 11 clears the weight. For example, a size of 2 with id 11 resets the weight,
                // while id 12 keeps it.
                if (fragment.mTypeData != null && weight < 4) {
                    if (fragment.configList!![position].id != 10L) {
                        if (fragment.configList!![position].id == 11L) {
                            fragment.resetWeight()
                        }
                    } else {
                        fragment.resetWeight()
                    }
                }
                // The item is read from a fresh adapter over the same configList, so it is the
                // same entry as configList[position].
                fragment.mTypeData = TypeAdapter(fragment.configList).data[position]

                fragment.setViewData()
                fragment.judgeSubmit()
                dialog.dismiss()
            }
            view.findViewById<ImageView>(ViewIds.id.tv_back).setOnClickListener {
                dialog.cancel()
            }
            dialog.setContentView(view)
            dialog.show()
        }
    }
    class DismissClickListener(val dialog:BottomDialog):View.OnClickListener{
        override fun onClick(v: View?) {
            dialog.dismiss()
        }
    }

    /**
     * Runs on the background thread started by uploadPhotoToNet.
     */
    class UploadImageToNetAction(val fragment: TypeFourPickupFragment, val imagePreData: ImagePreData, val iamge: QuickKey, val loadingDialog: LoadingDialog):Function1<AnkoAsyncContext<TypeFourPickupFragment>,Unit> {
        override fun invoke(context:AnkoAsyncContext<TypeFourPickupFragment>)
        {

            try{
                val result = OssUploader.uploadFile(
                        imagePreData.endpoint,
                        imagePreData.access_key_id,
                        imagePreData.signature,
                        imagePreData.bucket_name,
                        imagePreData.object_key,
                        iamge.path,
                        imagePreData.date,
                        false
                )
                // A null upload result is treated as failure: a toast is shown and the progress is
                // hidden, so submission stops until the user taps submit again.
                if (result == null)
                {
                    //上传图片失败
                    fragment.requireActivity().runOnUiThread(UploadFailureToastRunnable(this))
                } else
                {
                    // Storing the key marks this photo as uploaded. The next pickupParcel round
                    // then skips it.
                    iamge.objectKey = imagePreData.object_key
                    fragment.requireActivity().runOnUiThread { fragment.pickupParcel(loadingDialog) }
                }
            } catch(e:Exception)
            {
                // Any exception during upload shows the same failure toast as a null result.
                fragment.requireActivity().runOnUiThread(UploadExceptionToastRunnable(this))
            }

        }

        class UploadFailureToastRunnable(val parent: UploadImageToNetAction):Runnable{
            override fun run() {
                Toast.makeText(parent.fragment.requireActivity(), R.string.imageUploadFailure, Toast.LENGTH_SHORT)
                        .show()
                parent.fragment.hideProgress(parent.loadingDialog)
            }
        }
        class UploadExceptionToastRunnable(val parent: UploadImageToNetAction):Runnable{
            override fun run() {
                Toast.makeText(parent.fragment.requireActivity(), R.string.imageUploadFailure, Toast.LENGTH_SHORT)
                        .show()
                parent.fragment.hideProgress(parent.loadingDialog)
            }
        }
    }

}
