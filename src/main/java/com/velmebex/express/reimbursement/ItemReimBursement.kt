/*
 * Summary of one reimbursement: its id, amount, numeric creation time, numeric state with display
 * text, and category text.
 */
package com.velmebex.express.reimbursement

data class ItemReimBursement(val id:String,
                             val reimburse_amount:Int,
                             val created_at:Double,
                             val state:Int,
                             val state_text:String,
                             val reimburse_category_text:String)
