/*
 * Serializable image record with a fixed name and a nullable key that can be reassigned.
 */
package com.velmebex.express.driveout

import java.io.Serializable

data class ImageData(val image_name: String, var image_key: String?):Serializable
