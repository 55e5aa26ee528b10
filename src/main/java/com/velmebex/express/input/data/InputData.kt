/*
 * Serializable data for a manual parcel import: image keys, reason, illegal-barcode flag and
 * scanner-origin flag.
 */
package com.velmebex.express.input.data

import java.io.Serializable

data class InputData(val image_keys: MutableList<String>?,
                     val input_reason_category: Int?,
                     val illegal_bar_code: Boolean = false,
                     val manual_import_reason: String? = null,
                     var from_scanner: Boolean? = null
) : Serializable
