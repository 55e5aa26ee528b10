package com.velmebex.express.task.data

/**
 * Location strings default to empty, so a missing fix is sent as empty, not null. Both
 * location_type fields have no default and must always be passed, even as null.
 */
data class DeliveryConfirmRequestBody(
    val signer_category: Int,
    val signer_content: String,
    val sign_image_key: String?,
    val other_image_key: String?,
    var payment_category: Int = 1,
    var continue_payment_flag: Boolean = false,
    var call_duration: Long = 0,
    val from_scanner: Boolean? = null, // true 时表示正单号是扫出来的
    val image_keys: List<String>? = null, // 手动配对的图片
    val parcel_scan_manual_import_category: Int? = null,
    val send_msg_flag: Boolean, //true-发短信  false-不发短信
    var illegal_bar_code :Boolean?=false,
    //定位服务(使用系统API)
    val system_lat: String = "",
    val system_lng: String = "",
    val system_location_at: String = "",
    val system_location_type: Int?,

    //GPS 工具 SDK， 拿不到GPS，就传空
    val gps_lat: String = "",
    val gps_lng: String = "",
    val gps_location_at: String = "",
    val gps_location_type: Int?,
    // Sent by the big-bar delivery screen (DeliveredFragment): payment-check flag, manual-entry reason, vote on the dialled number.
    val payment_flag: Boolean? = null,
    val input_reason_category: Int? = null,
    val vote_dial_number_confirm: Boolean? = null
)
