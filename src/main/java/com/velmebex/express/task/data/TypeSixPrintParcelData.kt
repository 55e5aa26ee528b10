/*
 * Holds franchisee, store and staff identifiers and names together with a list of TypeSixOrderData
 * entries.
 */
package com.velmebex.express.task.data

import java.util.ArrayList

/**
 * parcel_info_list is a var java.util.ArrayList, so both its contents and the reference can change
 * after construction.
 */
data class TypeSixPrintParcelData(
    val franchisee_id:String,
    val franchisee_name:String,
    val franchisee_store_id:String,
    val franchisee_store_name:String,
    val parcel_number:String,
    val total_weight:Int,
    val staff_info_id:String,
    val staff_info_name:String,
    val store_id:String,
    val store_name:String,
    val staff_info_mobile:String,
    var parcel_info_list :ArrayList<TypeSixOrderData>
)
