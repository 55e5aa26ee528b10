/*
 * Carries the update-check result: latest build, minimum supported version, force-update flag,
 * download address and release notes.
 */
package com.velmebex.express.update

data class CheckResponse(
    val buildBuildVersion: Int,
    val forceUpdateVersion: String,//最低支持更新本版本号
    val forceUpdateVersionNo: String,//最低支持更新本版本编号
    val needForceUpdate: Boolean,//是否强制更新
    val downloadURL: String,//下载地址
    val buildVersion: String,//最新版本号
    val buildUpdateDescription: String,//描述更新内容
)
