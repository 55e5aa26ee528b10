/*
 * Wraps a single file name as a RequestData subtype.
 */
package com.velmebex.express.attendance.data

import com.velmebex.core.net.RequestData

data class UploadPictureBody(
    val fileName: String,
) : RequestData()
