/*
 * Pairs a staff name string with a numeric staff id.
 */
package com.velmebex.express.login.data

data class WatermarkUserData(val staff_info_name: String, val staff_info_id: Long)
