/*
 * Carries a version string, a download URL and a time interval that defaults to 0.0.
 */
package com.velmebex.express.login.data

data class VersionData(val version: String, val download_url: String, val time_interval: Double = 0.0)
