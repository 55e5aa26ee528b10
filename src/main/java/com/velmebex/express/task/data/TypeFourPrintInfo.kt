/*
 * Groups a CustomerInfo, staff fields, summed totals and a list of FourTypePrintParcelData entries
 * into one record.
 */
package com.velmebex.express.task.data

import java.util.ArrayList

/**
 * speeds is a mutable java.util.ArrayList, so its entries can change even though the property
 * itself is read-only.
 */
data class TypeFourPrintInfo(
    val customer_info: CustomerInfo,
    val staff_info_id: Int,
    val staff_info_name: String,
    val total_num: Int,
    val total_weight: Int,
    val total_amount: Int,
    val deducted_total_amount: Int,
    val deductions_amount: Int,
    val vat_cod_poundage_amount: Int,
    val speeds: ArrayList<FourTypePrintParcelData>
)
