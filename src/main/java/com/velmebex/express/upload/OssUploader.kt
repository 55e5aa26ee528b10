/*
 * Uploads a local file to an OSS bucket through the Alibaba OSS SDK, either blocking until a
 * PutObjectResult comes back or handing the outcome to a callback. Each upload method builds its
 * own OSSClient from the shared timeout and retry configuration. Its custom signer returns a
 * signature supplied by the caller instead of computing one. The caller's date is sent as the
 * request's Date header alongside that signature. uploadFile and uploadFileAsync can first shrink
 * the image through ImageCompressor and then upload whatever file it returns.
 */
package com.velmebex.express.upload

import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider
import com.alibaba.sdk.android.oss.common.auth.OSSCustomSignerCredentialProvider
import com.alibaba.sdk.android.oss.model.ObjectMetadata
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.velmebex.core.app.ExpressConfigHelper
import com.velmebex.express.util.ImageCompressor

import android.graphics.BitmapFactory

import java.io.File

object OssUploader {
    /**
     * A fresh configuration is built for every client, so each upload call gets its own limits
     * rather than sharing one client.
     */
    private fun createClientConfiguration(): ClientConfiguration {
        // 实例化配置类
        val config = ClientConfiguration()
        config.connectionTimeout = 15 * 1000 // 连接超时，15秒
        config.socketTimeout = 15 * 1000 // socket超时，15秒
        config.maxConcurrentRequest = 5 // 最大并发请求数，5个
        config.maxErrorRetry = 2 // 失败后最大重试次数，2次
        return config
    }

    fun uploadAvFile(
        endpoint: String,
        access_key_id: String,
        signature: String,
        bucket_name: String,
        object_key: String,
        filePath: String,
        date: String,
        withCompress: Boolean = true,
        isDelete: Boolean = true,
        isReplaceOrigin:Boolean=true
    ): PutObjectResult? {
        // No existence check is made here, unlike uploadFile; a missing file surfaces as an
        // exception from putObject and a null result.
        val file = File(filePath)

        var putObjectResult: PutObjectResult? = null
        try {
            val credentialProvider: OSSCredentialProvider =
                object : OSSCustomSignerCredentialProvider() {
                    // The string to sign is ignored, and the same caller-supplied "OSS
                    // keyId:signature" value is returned for every request this client signs.
                    override fun signContent(s: String?): String {
                        // 自行实现内容签名方法
                        return "OSS $access_key_id:$signature"
                    }
                }
            // 创建客户端实例
            val privateDownloadClient = OSSClient(
                ExpressConfigHelper.getApplicationContext(),
                endpoint,
                credentialProvider,
                createClientConfiguration()
            )
            val fp = file.absolutePath
            val metadata = ObjectMetadata()
            metadata.setHeader("Date", date)
            val put = PutObjectRequest(
                bucket_name,
                object_key,
                fp,
                metadata
            )

            // putObject blocks the calling thread until the upload finishes or fails after the
            // configured retries.
            putObjectResult = privateDownloadClient.putObject(put)


        } catch (e: Exception) {
            e.printStackTrace()
            putObjectResult=null
        }

        // Deletion runs whether or not the upload succeeded, so with the default isDelete a failed
        // upload leaves no local copy.
        if (file.exists()&&isDelete) {
            file.delete()
        }

        return putObjectResult
    }

    fun uploadFile(
        endpoint: String,
        access_key_id: String,
        signature: String,
        bucket_name: String,
        object_key: String,
        filePath: String,
        date: String,
        withCompress: Boolean = true,
        isDelete: Boolean = true,
        isReplaceOrigin:Boolean=true
    ): PutObjectResult? {
        val init_file = File(filePath)
        // A missing source file returns null before any client is created or anything is decoded.
        if (!init_file.exists()) return null

        val newFileImg = if(withCompress) {//压缩
            //避免oom
            val options = BitmapFactory.Options()
            // This first pass reads only the dimensions, scaled by inSampleSize, without
            // allocating pixel memory.
            options.inJustDecodeBounds = true
            var size = 2
            options.inSampleSize = size
            BitmapFactory.decodeFile(filePath, options)
            // The sample size grows by 2 until both scaled sides are at most 2000; for example,
            // 6000x4000 at size 2 gives 3000x2000, which is still too tall, and size 4 gives
            // 1500x1000, which ends the loop. An undecodable file reports -1 sizes and exits at
            // once.
            while (options.outHeight>2000||options.outWidth>2000){
                size += 2
                options.inSampleSize = size
                BitmapFactory.decodeFile(filePath, options)
            }
            // The second pass decodes real pixels using the sample size the loop settled on.
            options.inJustDecodeBounds = false
            options.inSampleSize=size
            val bitmap = BitmapFactory.decodeFile(filePath, options)
            ImageCompressor.compressSize(bitmap, File(filePath), 1.5f,isReplaceOrigin)
        }else{
            File(filePath)
        }

        var putObjectResult: PutObjectResult? = null
        // If compression produced no file, nothing is uploaded and null is returned.
        if(newFileImg!=null) {
            try {
                val credentialProvider: OSSCredentialProvider =
                    object : OSSCustomSignerCredentialProvider() {
                        override fun signContent(s: String?): String {
                            // 自行实现内容签名方法
                            return "OSS $access_key_id:$signature"
                        }
                    }
                // 创建客户端实例
                val privateDownloadClient = OSSClient(
                    ExpressConfigHelper.getApplicationContext(),
                    endpoint,
                    credentialProvider,
                    createClientConfiguration()
                )

                val fp = newFileImg.absolutePath

                val metadata = ObjectMetadata()
                metadata.setHeader("Date", date)
                val put = PutObjectRequest(
                    bucket_name,
                    object_key,
                    fp,
                    metadata
                )

                putObjectResult = privateDownloadClient.putObject(put)

            } catch (e: Exception) {
                e.printStackTrace()
            }
            // This deletes the file that was actually uploaded, which after compression is the one
            // compressSize returned, whether or not the upload succeeded.
            if (newFileImg.exists() && isDelete) {
                newFileImg.delete()
            }
        }

        return putObjectResult
    }

    fun uploadFileAsync(
        endpoint: String,
        access_key_id: String,
        signature: String,
        bucket_name: String,
        object_key: String,
        filePath: String,
        date: String,
        completedCallback: OSSCompletedCallback<PutObjectRequest, PutObjectResult>,
        withCompress: Boolean = true
    ) {
        // Unlike uploadFile, this uses a fixed sample size of 2 with no bounds check, and it
        // always passes false for replacing the original.
        val newFileImg = if(withCompress) {//压缩
            val options = BitmapFactory.Options()
            options.inSampleSize = 2
            val bitmap = BitmapFactory.decodeFile(filePath, options)
            ImageCompressor.compressSize(bitmap, File(filePath), 1.5f,false)
        }else{
            File(filePath)
        }

        // When compression yields no file, no request is made and completedCallback is never
        // invoked.
        if(newFileImg!=null) {
            val credentialProvider = object : OSSCustomSignerCredentialProvider() {
                override fun signContent(s: String?): String {
                    // 自行实现内容签名方法
                    return "OSS $access_key_id:$signature"
                }
            }
            // 创建客户端实例
            val privateDownloadClient = OSSClient(
                ExpressConfigHelper.getApplicationContext(),
                endpoint,
                credentialProvider,
                createClientConfiguration()
            )
            val fp = newFileImg.absolutePath
            val metadata = ObjectMetadata()
            metadata.setHeader("Date", date)
            val put = PutObjectRequest(
                bucket_name,
                object_key,
                fp,
                metadata
            )

            // This returns without waiting; success or failure is reported only through
            // completedCallback, and no local file is deleted here.
            privateDownloadClient.asyncPutObject(put, completedCallback)
        }

    }
}
