/*
 * Serializable value holder; result_code and gbp_reference_no may be null, and pno is the only var
 * with a default, so callers may set it later.
 */
package com.velmebex.express.task.data

import java.io.Serializable

data class QrInfoData(val reference_no: String,
                      val qrcode: String,
                      val result_code: String?,
                      val gbp_reference_no: String?,
                      var pno: String = "",
                      val scb_biller_id: String,
                      val payment_bank_scb_list: MutableList<BankBean>) : Serializable
