/*
 * A Serializable approval record for one customer, as returned by getCustomerInfo, including its
 * images and list flags.
 */
package com.velmebex.express.authentication.data

import com.velmebex.express.reimbursement.ImagePreData
import java.io.Serializable

class AuthenticationData(val name: String, val credentials_num: String, val images_list: List<ImagePreData>, val rewrite_enable: Boolean,
                         val in_white_list: Boolean, val id: String, val country_code: String): Serializable
