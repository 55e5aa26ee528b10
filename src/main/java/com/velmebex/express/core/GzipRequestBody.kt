/*
 * Wraps an OkHttp request body so that it is gzip-compressed while being written, keeping the
 * wrapped body's content type.
 */
package com.velmebex.express.core

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.GzipSink
import okio.Okio

class GzipRequestBody(private val body: RequestBody) : RequestBody() {

    override fun contentType(): MediaType? {
        return body.contentType()
    }

    override fun writeTo(sink: BufferedSink) {
        val gzipSink = Okio.buffer(GzipSink(sink))
        body.writeTo(gzipSink)
        // Closing finishes the gzip stream and writes its trailer, and without it the compressed
        // output would be incomplete.
        gzipSink.close()
    }

    // The compressed length is not known before writing
    override fun contentLength(): Long {
        return -1
    }
}
