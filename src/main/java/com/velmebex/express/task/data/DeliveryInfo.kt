/*
 * Holds one delivery record: settlement, cash-on-delivery, recipient and payment-option values.
 * The flags declared var can be changed after construction.
 */
package com.velmebex.express.task.data

/**
 * Nullable fields may be null. Only delivery_contact_flag, qr_code_payment_air_pay_flag and
 * open_air_pay have defaults (false, false, null), so every other argument must be passed.
 */
data class DeliveryInfo(
    val pno: String,
    val recent_pno: String,
    val pno_display:String,
    val store_total_amount:Int,
    val settlement_type: Int,
    val settlement_type_text: String,
    val settlement_category: Int,
    val settlement_category_text: String,
    val cod_enabled: Boolean,
    val cod_amount: Int,
    val dst_name: String,
    var qr_code_payment_flag:Boolean,
    val delivery_category:Int?,
    var exchange_enabled:Boolean?,
    var receipt_pickup_enabled:Boolean?,
    val delivery_contact_flag: Boolean=false,
    val created_at: Double?,
    val dst_phone: String,
    var pre_call_switch: Boolean,
    var qr_code_payment_air_pay_flag:Boolean=false,
    var open_air_pay:Boolean?=null,
    var customer_claim_enabled:Boolean?,
    var credit_payment_flag:Boolean,
    var ticket_delivery_id:Int,
)
