/*
 * When submit is tapped, builds a QuickBody from the fragment's customer, validation, item,
 * material and weight state and from the pack code, insurance and speed widgets. It then passes
 * the body, with a loading dialog that cannot be cancelled, to the fragment's overweight handling.
 * The submit button is disabled first, and nothing here re-enables it.
 */
package com.velmebex.express.bigbar.courier

import android.widget.CheckBox
import android.widget.TextView
import com.velmebex.express.freight.InsuranceLayout
import com.velmebex.express.insurance.SpeedLayout
import com.velmebex.express.parcel.data.QuickBody
import com.velmebex.ids.R as ViewIds
import com.velmebex.widget.dialog.LoadingDialog
import com.velmebex.widget.tabview.TabView

class QuickPickSubmitListener(private val fragment: DeviceLabelOrderFragment) :
    Function1<TextView, Unit> {
    /**
     * Ignores the TextView it is passed and reads all input from the fragment's view.
     */
    override  operator fun invoke(view: TextView ) {
        fragment.requireView().findViewById<TextView>(ViewIds.id.quicklyPickSubmit).isEnabled = false
        val loadingDialog = LoadingDialog(fragment._mActivity)
        loadingDialog.setCancelable(false)
        // The !! arguments throw if the item type, weight data or validation data is missing, or
        // if a present customer has no type category. The typed phone number is used only when the
        // customer has no major mobile. A null destination name becomes the text "null", and
        // zero-width space, non-joiner and joiner characters are stripped from it. The
        // same-province flag is 1 when both province codes match, including when both are null.
        // express_category is 2 when the speed layout is checked and 1 otherwise, and a missing
        // declared value becomes 0.
        val quickBody = QuickBody(
            fragment.customerInfo?.client_id,
            fragment.customerInfo?.major_mobile ?: fragment.phoneNumberText!!,
            fragment.requireView().findViewById<TabView>(ViewIds.id.packCodeID).tag?.toString()
                ?.toInt(),
            fragment.requireView().findViewById<TabView>(ViewIds.id.packCodeID).tvMiddle.text.toString(),
            fragment.mValidateResData?.dst_name.toString()
                .replace("\\u200B".toRegex(), "")
                .replace("\\u200C".toRegex(), "")
                .replace("\u200D", ""),
            fragment.mItemType!!.id.toInt(),
            fragment.mMaterialData?.materialId,
            if (fragment.mValidateResData?.src_province_code == fragment.mValidateResData?.dst_province_code) 1 else 0,
            fragment.mWeightData!!.weight,
            fragment.mWeightData!!.height,
            fragment.mWeightData!!.width,
            fragment.mWeightData!!.length,
            fragment.mCodNumber,
            customer_type_category = if (fragment.customerInfo == null) 0 else fragment.customerInfo!!.customer_type_category!!,
            dst_country_code = fragment.mValidateResData!!.dst_country_code,
            dst_province_code = fragment.mValidateResData!!.dst_province_code,
            dst_city_code = fragment.mValidateResData!!.dst_city_code,
            dst_district_code = fragment.mValidateResData!!.dst_district_code,
            dst_postal_code = fragment.mValidateResData!!.dst_postal_code,
            freight_insure_enabled = fragment.requireView()
                .findViewById<CheckBox>(ViewIds.id.freightInsureCheck)
                .isChecked,
            insured = fragment.requireView()
                .findViewById<InsuranceLayout>(ViewIds.id._insurance_layout).getIsEnable(),
            insure_declare_value = fragment.requireView()
                .findViewById<InsuranceLayout>(ViewIds.id._insurance_layout).declaredValue ?: 0,
            express_category = if (fragment.requireView()
                    .findViewById<SpeedLayout>(ViewIds.id._speed_layout).isChecked()
            ) 2 else 1
        )

        fragment.dealWithOverweight(loadingDialog, quickBody)
    }

}
