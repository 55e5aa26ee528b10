/*
 * Data holder where id and both flags are required and the other fields may be null.
 */
package com.velmebex.express.authentication

data class ApproveAddBody(
    val id: String,
    val name: String?,
    val credentials_num: String?,
    val images_list: ArrayList<String>?,
    val country_code: String?,
    val rewrite_enable: Boolean,
    val in_white_list: Boolean
)
