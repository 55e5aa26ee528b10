/*
 * Resumes the coroutine waiting on the cloned upload call that
 * ParcelDataSource.difficultUploadPhoto sends once after a code handler succeeds. A 2xx body
 * resumes normally; a failure, an empty body or a non-2xx reply resumes with an exception. Non-2xx
 * error bodies are parsed as ResponseData<Any> with DifficultUploadPhotoRetryCallbackType and
 * wrapped in FlashErrorResponse, which the caller returns as Fail.
 */
package com.velmebex.express.parcel

import com.velmebex.core.net.ResponseData
import com.velmebex.core.netx.call.FlashErrorResponse
import com.velmebex.express.reimbursement.ImagePreData
import com.google.gson.Gson
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class DifficultUploadPhotoRetryCallback(private val cont: Continuation<ResponseData<ImagePreData>>) :
    Callback<ResponseData<ImagePreData>> {

    override fun onFailure(call: Call<ResponseData<ImagePreData>>, throwable: Throwable) {
        cont.resumeWithException(throwable)
    }

    override fun onResponse(call: Call<ResponseData<ImagePreData>>, response: Response<ResponseData<ImagePreData>>) {
        if (response.isSuccessful) {
            val body = response.body()
            // An empty 2xx body is an error here too, so the retry cannot succeed with null data.
            if (body != null) cont.resume(body) else cont.resumeWithException(NullPointerException("Response body is null"))
        } else {
            try {
                /*第一步：将错误的返回结果转换为字符串
                * 第二步：将错误的字符串转换为指定的类型
                * */
                val fluentErrorResponseText = response.errorBody()?.string()
                val errorFluentResponse =
                    FlashErrorResponse(Gson().fromJson(fluentErrorResponseText, DifficultUploadPhotoRetryCallbackType().type))
                cont.resumeWithException(errorFluentResponse)
            } catch (e: Throwable) {
                cont.resumeWithException(e)
            }
        }
    }
}
