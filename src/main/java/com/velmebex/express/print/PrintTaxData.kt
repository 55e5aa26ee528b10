/*
 * Carries the amounts, identifiers and customer details used for a printed tax receipt. It also
 * offers two accessors that pass the customer name and address through
 * MiscUtils.replaceSpecialStr. The customer fields are var, so they can be reassigned after
 * construction, and each accessor reads whatever value is current when it is called.
 */
package com.velmebex.express.print

import com.velmebex.express.util.MiscUtils

/**
 * Being a data class, equality, hashing and copy cover every constructor property, including the
 * mutable customer fields and the nullable flag and pack counts.
 */
data class PrintTaxData (
    // 代收手续费
    val cod_poundage_amount : Int,
    val freight_insure_amount: Int,
    val insure_amount: Int,
    // 包材费 包装费
    val material_amount: Int,
    // 寄件费
    val receipt_amount: Int,
    //税票编号
    val receipt_no: String,
    //取货凭证id
    val ticket_pickup_id: Int,
    //扣减后合计金额
    val vat_after_total_amount: Int,
    //服务费
    val vat_cod_poundage_amount:Int,
    //扣减前合计金额
    val vat_pre_total_amount: Int,
    //服务费合计(含服务费)
    val vat_total_amount: Int,
    //寄件费(含寄件费)
    val vat_receipt_amount: Int,
    //包材费(含服务费)
    val vat_material_amount: Int,
    val vat_freight_insure_amount: Int,
    //保价费
    val vat_insure_amount: Int,
    //应收取总价
    val receivable_amount: Int,
    //合计金额
    val total_amount:Int,
    //二维码字段
    val qr_url: String,
    // 单号
    val customer_no: String,
    //客户名称
    var customer_name: String,
    var customer_addr: String,
    var tax_id: String,
    var tel: String,
    var email: String,
    val vat_insure_pre_total_amount: Int,
    val vat_insure_after_total_amount: Int,
    val vat_mater_and_cod_pre_total_amount: Int,
    val vat_mater_and_cod_after_total_amount: Int,
    val vat_insure_total_amount: Int,
    val vat_mater_and_cod_total_amount: Int,
    val drop_off_ka_flag: Boolean?,
    var cod_pack_number: Int?,
    var normal_pack_number: Int?,
    var total_pack_number: Int?) {

    /**
     * The result is returned, not stored, so customer_addr itself keeps its unprocessed value.
     */
    fun replace_customer_addr(): String {
        return MiscUtils.replaceSpecialStr(customer_addr);
    }

    /**
     * As with the address, customer_name is left unchanged and the processing repeats on each
     * call.
     */
    fun replace_customer_name(): String {
        return MiscUtils.replaceSpecialStr(customer_name);
    }

}
