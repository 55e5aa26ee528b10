/*
 * Links a parcel number to the image keys of its attachments.
 */
package com.velmebex.express.parcel.data

data class UpImageData(
    val pno: String,
    val attachment_form: List<ImageKey>
)
