/*
 * Pairs a staff id with two image keys, either of which may be null.
 */
package com.velmebex.express.task.data

data class SignInfoSubmitBody(
    val speed_staff_id: String,
    val image_key: String?,
    val signature_image_key: String?
)
