/*
 * Immutable app record: an Int id plus six non-null strings, size among them.
 */
package com.velmebex.express.login.data

data class AppInformationData (

    val id: Int,
    val app_name: String,
    val app_package: String,
    val app_package_size: String,
    val app_download_url: String,
    val app_desc: String,
    val app_icon: String
)
