/*
 * Stores a version name with the Long time its update hint first showed.
 */
package com.velmebex.express.login.data

data class UpdateVersionInfo(
    val versionName: String,     // 版本名
    val firstHintTime: Long);       // 第一次提示时间
