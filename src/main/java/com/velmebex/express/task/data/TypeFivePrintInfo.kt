/*
 * Groups one customer and staff member with summed parcel count, weight and money totals, and the
 * per-parcel rows in jds.
 */
package com.velmebex.express.task.data

data class TypeFivePrintInfo(
        val customer_info: TypeFivePrintCustomerInfo,
        val staff_info_id: Int,
        val staff_info_name: String,
        val total_num: Int,
        val total_weight: Int,
        val total_amount: Int,
        val deducted_total_amount: Int,
        val deductions_amount: Int,
        val vat_cod_poundage_amount: Int,
        val jds: ArrayList<TypeFivePrintParcelData>
)
