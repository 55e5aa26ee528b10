/*
 * A Serializable payment record whose pno defaults to an empty string.
 */
package com.velmebex.express.task.data

import java.io.Serializable

data class AirPayInfoData(
    val qr_code: String,
    val order_id: String,
    val launch_url: String,
    var pno: String = ""
) : Serializable
