/*
 * Serializable package record with id, code, status and nullable destination name.
 */
package com.velmebex.express.task.data

import java.io.Serializable

data class PkgInfo(
    val id: String,
    val pkg_code: String,
    val status: Int,
    val dst_name: String?,
) : Serializable
