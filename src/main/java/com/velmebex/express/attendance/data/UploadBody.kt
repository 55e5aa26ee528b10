/*
 * Data class holding eleven string fields for an upload, including a key id, bucket, endpoint,
 * object key, three object URLs and a signature.
 */
package com.velmebex.express.attendance.data

data class UploadBody(
    val access_key_id: String,
    val bucket_name: String,
    val content_type: String,
    val date: String,
    val endpoint: String,
    val method: String,
    val object_key: String,
    val object_url: String,
    val object_url_th: String,
    val object_url_x3: String,
    val signature: String
)
