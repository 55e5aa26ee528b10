/*
 * Uploads the local file at path through OssUploader, taking the endpoint, access key, signature,
 * bucket, object key and date from the UploadBody.
 */
package com.velmebex.backyard.mileage

import com.velmebex.core.net.ResponseData
import com.velmebex.core.util.upload.UploadBody
import com.velmebex.upload.OssUploader

class PhotoUploadAction(
    private val uploadBody: UploadBody,
    private val fragment: OdometerReportFragment,
    private val responseData: ResponseData<*>,
    private val path: String
) {
    /**
     * Returns whatever toUploadFile returns, with the host activity as its context.
     */
    fun upload() = OssUploader.toUploadFile(
        fragment._mActivity,
        uploadBody.endpoint,
        uploadBody.access_key_id,
        uploadBody.signature,
        uploadBody.bucket_name,
        uploadBody.object_key,
        path,
        uploadBody.date,
        true
    )
}
