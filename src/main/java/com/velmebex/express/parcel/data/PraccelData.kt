/*
 * Shared constants for parcel scanning: a delay, category key strings, tag values, numeric check
 * codes and a scanner broadcast action, plus a mapping of FlagReasonReturn destination fields to
 * AddressData.
 */
package com.velmebex.express.parcel.data

import com.velmebex.express.task.data.AddressData

const val delayedTime: Long = 500
const val INPUT_TEXT = "parcel_scan_manual_import_category"
const val MARK_TEXT = "marker_category"
const val SINGER_TEXT = "signer_category"
const val TAG_10_20 = 2
const val TAG_up_20 = 3
const val PACK_EXCEPTION = 101204
const val SEND_ADDRESS_NULL = 1//寄件地址为空
const val COLLECT_ADDRESS_NULL = 2//收件地址为空
const val MATERIAL_OUT = 4//表示材料超标
const val PRODUCT_OUT = 5//表示物品超标
const val INSURE_ILLEGAL = 6//表示保价超标
const val SIZE_HAVE_NULL = 7//测量数据为null
const val SIZE_HAVE0 = 8//测量数据为0
const val SIZE_OUT = 9//测量数据超标
const val CACULATOR_EXCEPTION = 10
/**
 * Takes the value 3, filling the gap between the address codes 1–2 and the codes 4–10 above.
 */
const val WIGHT_LESS0 = 3
const val SCANNER_SERVICE_BROADCAST = "com.android.server.scannerservice.broadcast"

fun FlagReasonReturn.addressData(): AddressData {
    // A null dst_phone becomes an empty string; a null or empty dst_country_code becomes TH,
    // otherwise its toString value is kept.
    return AddressData(
        dst_name,
        dst_phone ?: "",
        dst_home_phone,
        if (dst_country_code.isNullOrEmpty()) "TH" else dst_country_code.toString(),
        dst_province_code,
        dst_province_name,
        dst_city_code,
        dst_city_name,
        dst_district_code,
        dst_district_name,
        dst_detail_address,
        dst_postal_code
    )
}
