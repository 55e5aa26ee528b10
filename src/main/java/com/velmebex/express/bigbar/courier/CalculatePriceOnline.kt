package com.velmebex.express.bigbar.courier

import android.widget.CheckBox
import com.velmebex.express.pack.calculateOnline
import com.velmebex.express.parcel.data.CalculateBody
import com.velmebex.ids.R as ViewIds

/**
 * mWeightData must be non-null, because the weight and size fields are read with !!.
 */
suspend fun DeviceLabelOrderFragment.calculatePriceOnline() {
    val response = calculateOnline(_mActivity, CalculateBody(
            insuredByFlash = if (mWeightData!=null) {
                view!!.findViewById<CheckBox>(ViewIds.id.freightInsureCheck).isChecked
            } else{
                false
            },
            waybillNo = mValidateResData?.order_id,
            clientId = customerInfo?.client_id,
            largeMaterial = mValidateResData?.express_category,

            materialCode = mMaterialData?.materialId,
            chargingWeight = mWeightData!!.weight,
            height = mWeightData!!.height,
            length = mWeightData!!.length,
            width = mWeightData!!.width,

            departureCountryCode = mValidateResData?.src_country_code,
            departureProvinceCode = mValidateResData?.src_province_code,
            departureCityCode = mValidateResData?.src_city_code,
            departureCountyCode = mValidateResData?.src_district_code,
            departurePiece = mValidateResData?.src_postal_code,
            destCountryCode = mValidateResData?.dst_country_code,
            destProvinceCode = mValidateResData?.dst_province_code,
            destCityCode = mValidateResData?.dst_city_code,
            destCountyCode = mValidateResData?.dst_district_code,
            destPiece = mValidateResData?.dst_postal_code,
            customerType = customerInfo?.customer_type_category,
            codEnabled = mValidateResData?.cod_enabled,
            codAmount = mValidateResData?.cod_amount,

            insured = mValidateResData?.insured,
            insureDeclareValue = mValidateResData?.insure_declare_value,
            articleCategory = mValidateResData?.article_category
    )){
        // A false result removes this fragment, and the commit is allowed even after the state has
        // been saved.
        if (!it)
            fragmentManager?.beginTransaction()?.remove(this)?.commitNowAllowingStateLoss()
    } ?: return
    // Without a parcel result, the shown price stays as it was.
    response.price_parcel_result?.let {
        setCalculateResult(it)
        setPrice()
    }
}
