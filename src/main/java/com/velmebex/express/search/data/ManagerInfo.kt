/*
 * Holds a staff id, name and phone, all as non-null strings.
 */
package com.velmebex.express.search.data

data class ManagerInfo(
    val staff_info_id:String,
    val name:String,
    val phone:String
)
