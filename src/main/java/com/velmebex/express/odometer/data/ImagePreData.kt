/*
 * Groups an endpoint, bucket, access key id, method, date, content type, signature, object key and
 * three object URLs as immutable, non-null strings.
 */
package com.velmebex.express.odometer.data

data class ImagePreData(
    val endpoint: String,
    val access_key_id: String,
    val bucket_name: String,
    val method: String,
    val date: String,
    val content_type: String,
    val signature: String,
    val object_key: String,
    val object_url: String,
    val object_url_th: String,
    val object_url_x3: String,
)
