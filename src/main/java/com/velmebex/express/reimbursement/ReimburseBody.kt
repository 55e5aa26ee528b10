/*
 * Request body that submitReimburse posts: category code, amount, remark, invoice count and image
 * keys.
 */
package com.velmebex.express.reimbursement

data class ReimburseBody(val reimburse_category:Int,
                         val reimburse_amount:Long,
                         val remark:String,
                         val invoice_count:Int,
                         val image_keys:List<String>)
