/*
 * Uploads one local image file to object storage, using the endpoint, credentials, bucket, object
 * key and date held in an ImagePreData.
 */
package com.velmebex.express.delivery

import com.velmebex.express.reimbursement.ImagePreData
import com.velmebex.express.upload.OssUploader
import com.alibaba.sdk.android.oss.model.PutObjectResult

internal class UploadImageTask(private val imagePreData: ImagePreData
        , private val imagePath: String) {

    /**
     * Not a suspend function, so the upload runs on the calling thread; the result from uploadFile
     * is returned unchanged and may be null.
     */
    fun run(): PutObjectResult? {
        return OssUploader.uploadFile(
                imagePreData.endpoint,
                imagePreData.access_key_id,
                imagePreData.signature,
                imagePreData.bucket_name,
                imagePreData.object_key,
                imagePath,
                imagePreData.date)
    }

}
