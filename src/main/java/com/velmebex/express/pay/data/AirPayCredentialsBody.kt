/*
 * Request body carrying a reference number, an image key and an AirPay reference.
 */
package com.velmebex.express.pay.data

data class AirPayCredentialsBody(
    val reference_no: String,

    val image_key: String,
    val air_pay_ref: String
)
