/*
 * Payload of getDetial: one reimbursement's fields, plus its history entries and images held as
 * java.util.ArrayList lists.
 */
package com.velmebex.express.reimbursement

import java.util.ArrayList

data class ReimbursementDetailData(
    val id:String,
    val state:Int,
    val state_text:String,
    val reimburse_category_text:String,
    val invoice_count:Int,
    val reimburse_amount:Int,
    val remark:String,
    val histories:ArrayList<HistoryData>,
    val images:ArrayList<ImageData>
)
