/*
 * Data holder where only customer_id may be null and images must be supplied.
 */
package com.velmebex.express.authentication

data class ApproveBody(
    val customer_id: String?,
    val credentials_category: Int,
    val images: ArrayList<String>,
    val pickup_approve_type_category: Int
)
