/*
 * Models update-check request parameters; the local version defaults to 1.0 and the build number
 * to 1.
 */
package com.velmebex.express.update

data class CheckUpdateBody(
        val _api_key: String = "YOUR_PGYER_API_KEY",
        val appKey: String,//表示应用唯一标识
        val buildVersion: String = "1.0"/*本地版本*/,
        val buildBuildVersion: Int = 1/*本地版本号*/
)
