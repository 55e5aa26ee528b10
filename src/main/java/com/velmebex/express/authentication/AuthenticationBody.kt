/*
 * Data holder where mobile, nationality_category and image_list are required, and the other fields
 * may be null.
 */
package com.velmebex.express.authentication

data class AuthenticationBody(
    val customer_type_category: Int?,
    val customer_id: String?,
    val mobile: String,
    val nationality_category: Int,
    val image_list: ArrayList<String>,
    val credentials_num: String?
)
