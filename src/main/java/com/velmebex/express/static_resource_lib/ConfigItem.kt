/*
 * Plain serializable item with an id, text, selection flag and optional remark.
 */
package com.velmebex.express.static_resource_lib

import java.io.Serializable

data class ConfigItem(val id: Long, val text: String, var isSelect: Boolean = false,var remark: String? = null):Serializable
