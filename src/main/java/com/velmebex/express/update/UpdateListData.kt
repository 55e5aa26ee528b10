/*
 * Holds one build entry's details, with the file size as a Long and the build version as an Int.
 */
package com.velmebex.express.update

data class UpdateListData(
    val buildKey: String,
    val buildType: String,
    val buildFileSize: Long,
    val buildName: String,
    val buildVersion: String,
    val buildVersionNo: String,
    val buildCreated: String,
    val buildBuildVersion: Int,
    val buildUpdateDescription: String
)
