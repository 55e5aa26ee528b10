/*
 * Stored request with its captured body; file is set when it is read back from disk.
 */
package com.velmebex.core.net

import java.io.File
import okhttp3.Request

open class OfflineRequestData(
    val request: Request,
    val body: BodyData?,
    var file: File?
)
