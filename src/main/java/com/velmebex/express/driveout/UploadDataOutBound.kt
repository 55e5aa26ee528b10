/*
 * Serializable pair of a nullable image key and image name.
 */
package com.velmebex.express.driveout

import java.io.Serializable

data class UploadDataOutBound(
    var image_key: String?,
    var image_name: String?
) : Serializable
