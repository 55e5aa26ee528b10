/*
 * Serializable record pairing a sealing number with nullable image fields and a scanner flag.
 */
package com.velmebex.express.driveout

import java.io.Serializable

data class UploadData(
    val sealing_number: String, var image_url: String?, var img: String?, var from_scanner: Boolean
) : Serializable
