/*
 * Holds a nullable file path plus two reassignable, nullable image keys.
 */
package com.velmebex.express.odometer.data

data class EvaluateImage(
    val filePath: String?,
    var image_object_key: String?,
    var image_url_key: String?
)
