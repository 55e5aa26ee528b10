/*
 * Compresses the body of outgoing requests that a caller has marked with a "Content-Encoding:
 * gzip" header and passes every other request through unchanged. The header is kept and only the
 * body is replaced by a GzipRequestBody, so the server is told to decompress what it receives.
 */
package com.velmebex.express.core

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.RequestBody
import okhttp3.Response

class GzipRequestInterceptor : Interceptor {
    private fun gzip(body: RequestBody): RequestBody {
        return GzipRequestBody(body)
    }

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        // Only requests that carry a body and are marked with "Content-Encoding: gzip" get compressed
        if (originalRequest.body() == null ||
                !(originalRequest.header("Content-Encoding") == "gzip")) {
            return chain.proceed(originalRequest)
        }
        // Setting the header again collapses any repeated values into one gzip value, and the
        // method is kept, so a POST stays a POST.
        val compressedRequest = originalRequest.newBuilder()
                .header("Content-Encoding", "gzip")
                .method(originalRequest.method(), this.gzip(originalRequest.body()!!))
                .build()
        return chain.proceed(compressedRequest)
    }
}
