/*
 * Holds the request payload for a beneficiary; only client_id and customer_type_category are
 * required.
 */
package com.velmebex.express.insurance

data class BeneficiaryBody
constructor(
    val client_id: String,
    val customer_type_category: Int,
    val authentication_type: Int?,
    val appellation_category: Long?,
    val client_name: String?,
    val company_name: String?,
    val identity_num: String?,
    val tax_id: String?,
)
