/*
 * Holds one arrival record: the ids, names and categories for the operator's store, current store
 * and next store, plus operator, staff, proof and relation references.
 */
package com.velmebex.express.driveout

data class ArriveData(
    val id: Int,
    val next_store_category: Int,
    val next_store_id: String,
    val next_store_name: String,
    val operator_id: Int,
    val operator_store_category: Int,
    val operator_store_id: String,
    val operator_store_name: String,
    val proof_id: String,
    val relation_category: Int,
    val relation_no: String,
    val staff_info_id: Int,
    val store_category: Int,
    val store_id: String,
    val store_name: String
)
