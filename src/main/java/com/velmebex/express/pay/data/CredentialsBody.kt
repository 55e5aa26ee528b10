/*
 * Request body carrying a reference number, image key, slip id and sending bank.
 */
package com.velmebex.express.pay.data

data class CredentialsBody(
    val reference_no: String,

    val image_key: String,
    val slip_id:String,
    val sending_bank:String

)
