/*
 * Keeps a local image path with an optional object key and URL.
 */
package com.velmebex.express.task.data

data class ImageInfo(
    var ImagePath: String,
    var imageObjectKey: String?,
    var imageUrl: String?
)
