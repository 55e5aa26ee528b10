/*
 * Shows a read-only preview of one parcel already collected in a quick pickup, and lets the
 * courier cancel it. It builds on DeviceLabelOrderFragment but disables the material, item type
 * and weight pickers and hides the submit button. On setup it reads the parcel at the "position"
 * argument from PickupActivity's mQuickPickupDetail, fetches that parcel's full details by pno
 * through ParcelService, fills the inherited fee, weight and address state, and then calls
 * setPrice. The title bar's right button fetches reject data through TaskService and opens
 * CancelParcelFragment inside ShellActivity with request code 101. When that screen returns
 * RESULT_OK, the parcel is removed from the shared pickup detail, the pickup totals are replaced
 * and the screen closes.
 */
package com.velmebex.express.bigbar.courier

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.velmebex.core.activity.ShellActivity
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.configuration.data.ConfigItem
import com.velmebex.express.courier.R
import com.velmebex.express.parcel.ParcelService
import com.velmebex.express.parcel.data.CancelReturnData
import com.velmebex.express.parcel.data.ValidateResData
import com.velmebex.express.pickup.CancelParcelFragment
import com.velmebex.express.pickup.PickupActivity
import com.velmebex.express.static_resource_lib.MaterialData
import com.velmebex.express.task.TaskService
import com.velmebex.express.task.data.ParcelData
import com.velmebex.express.task.data.WeightData
import com.velmebex.express.util.ParcelTextFormatter
import com.velmebex.pricing.ParcelRateInput
import com.velmebex.widget.dialog.LoadingDialog
import kotlinx.android.synthetic.main.fragment_device_label_order_preview.*
import org.jetbrains.anko.internals.AnkoInternals
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class PreviewDeviceLabelOrderFragment : DeviceLabelOrderFragment() {
    override fun getLayoutRes(): Int = R.layout.fragment_device_label_order_preview

    companion object {
        const val REQUEST_CODE = 1341
    }

    /**
     * Copies only the source and destination region codes into the rate input. If loadBarData has
     * not stored a parcel yet, mBarParcelData is null and every one of these fields is set to
     * null.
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

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the cancel screen started by previewCalculatePrice with code 101 is handled here.
        // Any other request or result code gets only the super call.
        if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            val resultBundle = Bundle().apply {
                // Returns the same position this screen was opened with, so the caller knows which
                // entry was cancelled. arguments!! throws if the fragment has no arguments.
                putInt("position", arguments!!.getInt("position"))
            }
            setFragmentResult(Activity.RESULT_OK, resultBundle)
            // The cast gives null if the extra is missing or of another type. The parcel is still
            // removed in that case, but the pickup totals keep their old values.
            val holder = data?.getSerializableExtra("taskInfo") as? CancelReturnData
            val pickupInfo = (_mActivity as? PickupActivity)?.mQuickPickupDetail
            pickupInfo?.run {
                // Uses the index that onViewPrepared used for the lookup. It must still point at
                // this parcel in the shared list, or the wrong entry is removed or removeAt
                // throws.
                collected_parcels.removeAt(arguments!!.getInt("position"))
                holder?.let {
                    deducted_total_amount = it.deducted_total_amount
                    receivable_amount = it.receivable_amount
                    deductions_amount = it.deductions_amount
                    total_weight = it.total_weight
                    total_amount = it.total_amount
                    coupon_use_amount = it.coupon_use_amount
                    vat_cod_poundage_amount = it.vat_cod_poundage_amount
                }
            }
            // Leaves the preview only after the shared pickup detail has been updated, so the
            // previous screen sees the shortened list and new totals.
            _mActivity.onBackPressed()
        }
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(view, savedInstanceState)
        // cancelEnable defaults to false, so the cancel button is hidden unless the caller passes
        // true.
        if (requireArguments().getBoolean("cancelEnable", false)) {
            titleBar.tvRight.text = getString(R.string.cancelParcel)
        } else {
            titleBar.tvRight.visibility = View.GONE
        }
        // Takes the parcel from the activity's shared list at the given position. If the activity
        // is not a PickupActivity, or it has no detail, nothing is loaded and the print button
        // keeps its layout visibility.
        val parcelData = (_mActivity as? PickupActivity)?.mQuickPickupDetail?.collected_parcels?.get(
            requireArguments().getInt("position")
        )
        parcelData?.let { parcel ->
            loadBarData(parcel.pno)
            // printed_enabled is compared with true, so a null value hides the print button the
            // same way false does.
            printParcel.visibility = if (parcel.printed_enabled == true) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }
        // Fetches reject data and opens the cancel screen. The result comes back through
        // onActivityResult.
        titleBar.tvRight.setOnClickListener {
            previewCalculatePrice()
        }
        titleBar.back.setOnClickListener {
            _mActivity.onBackPressed()
        }
        // The pickers are disabled and their arrows set to INVISIBLE, not GONE, so each row keeps
        // its layout width but can no longer be changed.
        chooseMaterial.run {
            isEnabled = false
            ivRight.visibility = View.INVISIBLE
        }
        typeChoose.run {
            isEnabled = false
            ivRight.visibility = View.INVISIBLE
        }
        chooseWeight.run {
            isEnabled = false
            ivRight.visibility = View.INVISIBLE
        }
        quicklyPickSubmit.visibility = View.GONE
        isEstimate = false
        freightInsureHint.text = getString(R.string.freightInsure)
    }

    /**
     * Holds the parcel_basic_info_dto from the last successful loadBarData. inflateCalculateParams
     * reads its region codes.
     */
    private var mBarParcelData: ParcelData? = null

    /**
     * Shows a loading dialog that a touch outside cannot dismiss, then requests the parcel by
     * barId on the lifecycle scope. The finally block dismisses the dialog whether the request
     * succeeds, fails or throws, but an exception is not caught here.
     */
    private fun loadBarData(barId: String) {
        val loadingDialog = LoadingDialog(_mActivity).apply {
            setCanceledOnTouchOutside(false)
            show()
        }
        lifecycleScope.launchWhenCreated {
            try {
                val request = Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                    .create(ParcelService::class.java)
                    .getBarParcelData(barId)
                val response = request.awaitFlashResponse()
                // the view may be gone by the time the request returns
                if (packCodeID == null) return@launchWhenCreated
                // Only code 1 counts as success. Any other code, or a null response, leaves every
                // field untouched and only the dialog is dismissed.
                if(response?.code == 1) {
                    response.data?.run {
                        // barId is shown first and then replaced by the server's pno further down.
                        packCodeID.tvMiddle.text = barId
                        parcel_basic_info_dto.apply {
                            mBarParcelData = this
                            // WeightData takes exhibition weight, then height, width and length,
                            // in the order the inherited formatter reads them.
                            mWeightData = WeightData(exhibition_weight, store_height, store_width, store_length)
                            mItemType = ConfigItem(article_category.toLong(), article_category_text)
                            // The material is set only when a category is present. Its third field
                            // is an empty string and its last is 0.
                            material_category?.let {
                                mMaterialData = MaterialData(
                                    it,
                                    material_category_text,
                                    "",
                                    material_amount,
                                    0
                                )
                            }
                            chooseMaterial.tvMiddle.text = material_category_text
                            mParcelFee = parcel_amount_before
                            mCodFee = cod_poundage_amount
                            isUpCountry = upcountry
                            mUpCountryAmount = upcountry_amount
                            mDiscountFee = coupon_deduction_amount
                            // The COD row is made visible only when cod_amount is above 0, but its
                            // disabled value is filled in either case. For example, cod_amount 0
                            // leaves the row at its layout visibility.
                            if(cod_amount > 0) {
                                codDisplay.visibility = View.VISIBLE
                            }
                            codDisplay.apply {
                                isEnabled = false
                                tvMiddle.text = ParcelTextFormatter.getMoneyText(cod_amount)
                            }
                            packCodeID.tvMiddle.text = pno
                            chooseWeight.tvMiddle.text = ParcelTextFormatter.getWeightAndSizeOneLine(mWeightData!!)
                            typeChoose.tvMiddle.text = mItemType!!.text
                            deliverUserPhone.text = "$src_name $src_phone"
                            // The district and its trailing space are added only when a district
                            // name is present. For example, detail "12 Main St", no district, city
                            // "Town", province "Prov" and postal "10100" give "12 Main St Town
                            // Prov 10100".
                            deliverAddress.text = "$src_detail_address ${if (src_district_name.isNullOrEmpty()) "" else "$src_district_name "}$src_city_name $src_province_name $src_postal_code"
                            receiveUserPhone.text = "$dst_name $dst_phone"
                            // The destination line follows the same format as the sender line.
                            receiveAddress.text = "$dst_detail_address ${if (dst_district_name.isNullOrEmpty()) "" else "$dst_district_name "}$dst_city_name $dst_province_name $dst_postal_code"
                            mFreightInsureNumber = freight_insure_amount
                            // Rebuilds the validation data from the fetched fields so inherited
                            // code can use it as if the courier had entered it.
                            mValidateResData = ValidateResData(
                                display_enabled,
                                src_name,
                                src_phone,
                                src_country_code,
                                src_province_code,
                                src_city_code,
                                src_district_code,
                                src_detail_address,
                                src_postal_code,
                                src_country_name,
                                src_province_name,
                                src_city_name,
                                src_district_name,
                                dst_name,
                                dst_phone,
                                dst_country_code,
                                dst_province_code,
                                dst_city_code,
                                dst_district_code,
                                dst_postal_code,
                                dst_detail_address,
                                dst_country_name,
                                dst_province_name,
                                dst_city_name,
                                dst_district_name,
                                cod_amount,
                                null,
                                weight,
                                article_category,
                                article_category_text,
                                freight_insure_enabled,
                                express_category = express_category,
                                client_id = client_id,
                                cod_enabled = cod_enabled
                            )
                            // With freight insurance on, the checkbox is hidden and the insured
                            // amount is shown in its place. With it off, the whole freight
                            // insurance view is hidden.
                            if(freight_insure_enabled) {
                                freightInsureCheck.visibility = View.GONE
                                freightInsureNumber.apply {
                                    text = ParcelTextFormatter.getMoneyText(freight_insure_amount)
                                    setTextColor(resources.getColor(com.velmebex.express.update.R.color.color_3130))
                                }
                            } else {
                                freightInsureView.visibility = View.GONE
                            }
                            // The insurance block is shown only when the parcel is insured and its
                            // declared value is positive. mInsurance is assigned in every case.
                            if (insured && insure_declare_value > 0) {
                                _insurance_layout.displayValue(insure_amount, insure_declare_value)
                            }
                            mInsurance = insure_amount
                            _speed_layout.setSpeedDetail(express_category)
                            quicklyPickSubmit.isEnabled = true
                            // Runs last so that every fee field assigned above is in place when
                            // the price is shown.
                            setPrice()
                        }
                    }
                }
            } finally {
                loadingDialog.dismiss()
            }
        }
    }

    private fun previewCalculatePrice() {
        val loadingDialog = LoadingDialog(_mActivity).apply {
            setCanceledOnTouchOutside(false)
            show()
        }
        lifecycleScope.launchWhenCreated {
            try {
                // Uses the pno shown in packCodeID as the order id, so loadBarData needs to have
                // filled it first.
                val ret = Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                    .create(TaskService::class.java).getRejectData(packCodeID.tvMiddle.text.toString().trim()).awaitFlashResponse()
                // If the response or its data is null, no screen opens and only the dialog is
                // dismissed.
                ret?.data?.run {
                    val bundle = Bundle().apply {
                        // A null customerInfo also passes this check, so reject data is attached
                        // unless settlement_category is exactly 2.
                        if (customerInfo?.settlement_category != 2) {
                            putSerializable("rejectData", this@run)
                        }
                        putString("orderId", packCodeID.tvMiddle.text.toString().trim())
                    }
                    // The request code 101 must match the check in onActivityResult, or the cancel
                    // result is ignored.
                    startActivityForResult(
                        AnkoInternals.createIntent(
                            requireActivity(),
                            ShellActivity::class.java,
                            arrayOf<Pair<String, Any?>>(
                                "fragment_class_name" to CancelParcelFragment::class.java.canonicalName,
                                "params" to bundle
                            )
                        ),
                        101
                    )
                }
            } finally {
                loadingDialog.dismiss()
            }
        }
    }
}
