/*
 * Immutable payload that records a mark on a task, with all but one field optional.
 */
package com.velmebex.express.task.data

/**
 * Only marker_category must be given; the other fields default to null, except upload_photo, which
 * defaults to true.
 */
data class MarkRequestBoy(
    val marker_category:Int,
    val desired_at:Long?=null,
    val rejection_category:Long?=null,
    val attachment_form:ArrayList<AttachmentData>?=null,
    val remark:String?=null,
    val upload_photo:Boolean=true,
    val call_duration:Long?=null,
    val rejection_mode_category:Int?=null,
)
