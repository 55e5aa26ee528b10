/*
 * Holds a required cancel category; attachments, subcategory and remark are optional, defaulting
 * to null or 0.
 */
package com.velmebex.express.task.data

data class PickupCancelBody(
    val marker_category: Int,
    val attachment_forms: ArrayList<AttachmentData>? = null,
    val sub_marker_category: Long = 0,
    val remark: String? = null,
)
