/*
 * Replays requests saved by RequestIO in file name order, deleting each file after its call
 * completes; overlapping calls on one instance run in turn.
 */
package com.velmebex.core.net

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.ByteString

class OfflineRequestProcessor {

    companion object {
        const val REQUEST_ID = "request_id"
    }

    @Synchronized
    fun process(requestId: String?): Boolean {
        val requestDataList = RequestIO.instance().deSerializeRequests(requestId)
        requestDataList?.forEach {
            // OkHttp forbids a body on GET but requires one for POST and similar, so requests
            // saved without a body get an empty one.
            val body = if (it.request.method() == "GET") null
            else if (it.body == null) RequestBody.create(null, byteArrayOf())
            else RequestBody.create(
                MediaType.parse(it.body.contentType),
                ByteString.encodeUtf8(it.body.content)
            )
            val offlineRequest = it.request.newBuilder()
                .supportOffline(false)
                .method(it.request.method(), body)
                .build()
            try {
                OKHttpWrapper.getClientInstance().newCall(offlineRequest).execute().close()
                it.file?.let { file -> if (file.exists()) file.delete() }
            } catch (e: Exception) {
                // The first failure returns false, keeping that file and all later ones for the
                // next run.
                e.printStackTrace()
                return false
            }
        } ?: return true
        return true
    }


}
