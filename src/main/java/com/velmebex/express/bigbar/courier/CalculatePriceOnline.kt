/*
 * Builds a price request from the order fragment's validated order, customer, material and weight
 * data, sends it through calculateOnline, and passes any parcel price result back to the fragment.
 * As an extension on DeviceLabelOrderFragment it reads that fragment's state directly. If
 * calculateOnline returns null, the function returns without changing the price.
 */
package com.velmebex.express.bigbar.courier

import android.widget.CheckBox
import com.velmebex.express.pack.calculateOnline
import com.velmebex.express.parcel.data.CalculateBody
import com.velmebex.ids.R as ViewIds

suspend fun DeviceLabelOrderFragment.calculatePriceOnline() {
    val response = calculateOnline(_mActivity, CalculateBody(
            freight_insure_enabled = if (mWeightData!=null) {
                view!!.findViewById<CheckBox>(ViewIds.id.freightInsureCheck).isChecked
            } else{
                false
            },
            order_id = mValidateResData?.order_id,
            client_id = customerInfo?.client_id,
            sub_client_id = null, agent_id = null,
            express_category = mValidateResData?.express_category,

            material_category = mMaterialData?.materialId,
            weight = mWeightData!!.weight,
            height = mWeightData!!.height,
            length = mWeightData!!.length,
            width = mWeightData!!.width,

            src_country_code = mValidateResData?.src_country_code,
            src_province_code = mValidateResData?.src_province_code,
            src_city_code = mValidateResData?.src_city_code,
            src_district_code = mValidateResData?.src_district_code,
            src_postal_code = mValidateResData?.src_postal_code,
            dst_country_code = mValidateResData?.dst_country_code,
            dst_province_code = mValidateResData?.dst_province_code,
            dst_city_code = mValidateResData?.dst_city_code,
            dst_district_code = mValidateResData?.dst_district_code,
            dst_postal_code = mValidateResData?.dst_postal_code,
            customer_type_category = customerInfo?.customer_type_category,
            cod_enabled = mValidateResData?.cod_enabled,
            cod_amount = mValidateResData?.cod_amount,

            insured = mValidateResData?.insured,
            insure_declare_value = mValidateResData?.insure_declare_value,
            article_category = mValidateResData?.article_category
    )){
        // When the callback gets false, the fragment removes itself at once with state loss
        // allowed, so removal still happens after its state has been saved.
        if (!it)
            fragmentManager?.beginTransaction()?.remove(this)?.commitNowAllowingStateLoss()
    } ?: return
    // Nothing is updated when the response has no parcel result; otherwise the result is stored
    // before setPrice runs.
    response.price_parcel_result?.let {
        setCalculateResult(it)
        setPrice()
    }
}
