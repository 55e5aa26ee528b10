/*
 * Holds a version name and package name; equality compares both.
 */
package com.velmebex.express.login.data

data class FileApkInfo (
    val versionName: String,
    val packageName: String
)
