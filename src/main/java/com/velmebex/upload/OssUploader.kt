/*
 * Uploads a file to an Alibaba Cloud OSS bucket using a signature and Date header supplied by the
 * caller, optionally compressing the image first with ImageCompressor. A new client is built for
 * each call, with 15 s timeouts, up to 5 concurrent requests and 2 retries. The put runs
 * synchronously, and its result is returned, or null if there is no file.
 */
package com.velmebex.upload

import android.content.Context
import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.common.OSSLog
import com.alibaba.sdk.android.oss.common.auth.OSSCustomSignerCredentialProvider
import com.alibaba.sdk.android.oss.model.ObjectMetadata
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import java.io.File

object OssUploader {
private fun createClientConfiguration(): ClientConfiguration = ClientConfiguration().apply {
    connectionTimeout = 15 * 1000
    socketTimeout = 15 * 1000

    maxConcurrentRequest = 5
    maxErrorRetry = 2
}

fun toUploadFile(
    context: Context,
    endpoint: String,
    access_key_id: String,
    signature: String,
    bucket_name: String,
    object_key: String,
    filePath: String,
    date: String,
    withCompress: Boolean = true
): PutObjectResult? {
    if (OSSLog.isEnableLog()) {
        OSSLog.enableLog()
    }
    // If compression fails, compressPixel yields null and the method returns null without
    // uploading anything.
    val file: File? = if (withCompress) {
        ImageCompressor.compressPixel(context, filePath)
    } else File(filePath)
    if (file != null) {
        // Because a new client is made per call, uploads share no connection state.
        val oss = OSSClient(
            context.applicationContext,
            endpoint,
            object : OSSCustomSignerCredentialProvider() {
                // The signature is computed elsewhere; the content to sign is not used
                override fun signContent(content: String?): String {
                    return "OSS $access_key_id:$signature"
                }
            },
            createClientConfiguration()
        )
        // The Date header comes from the caller rather than from the current time.
        val objectMetadata = ObjectMetadata().apply { setHeader("Date", date) }
        // putObject is synchronous, so this call blocks until the upload finishes, and any OSS
        // client or service exception reaches the caller.
        val putObjectRequest = PutObjectRequest(bucket_name, object_key, file.absolutePath, objectMetadata)
        // The compressed file is deleted only after a successful putObject. With withCompress
        // false, the file at filePath belongs to the caller and is kept.
        return oss.putObject(putObjectRequest).also {
            if (withCompress && file.exists()) {
                file.delete()
            }
        }
    }
    return null
}
}
