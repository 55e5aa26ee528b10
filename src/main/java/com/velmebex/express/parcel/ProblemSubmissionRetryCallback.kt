/*
 * Handles the single retried report call in ParcelDataSource.problemSubmission, which is sent on a
 * clone after a code handler succeeds. It resumes with the body for a 2xx reply. Otherwise it
 * resumes with the failure, a NullPointerException for an empty body, or a FlashErrorResponse
 * carrying the error body parsed through ProblemSubmissionRetryCallbackType.
 */
package com.velmebex.express.parcel

import com.velmebex.core.net.ResponseData
import com.velmebex.core.netx.call.FlashErrorResponse
import com.google.gson.Gson
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class ProblemSubmissionRetryCallback(private val cont: Continuation<ResponseData<Any>>) :
    Callback<ResponseData<Any>> {

    override fun onFailure(call: Call<ResponseData<Any>>, throwable: Throwable) {
        cont.resumeWithException(throwable)
    }

    override fun onResponse(call: Call<ResponseData<Any>>, response: Response<ResponseData<Any>>) {
        if (response.isSuccessful) {
            val body = response.body()
            if (body != null) cont.resume(body) else cont.resumeWithException(NullPointerException("Response body is null"))
        } else {
            try {
                /*第一步：将错误的返回结果转换为字符串
                * 第二步：将错误的字符串转换为指定的类型
                * */
                val fluentErrorResponseText = response.errorBody()?.string()
                val errorFluentResponse =
                    FlashErrorResponse(Gson().fromJson(fluentErrorResponseText, ProblemSubmissionRetryCallbackType().type))
                // The caller maps this exception to Fail and makes no further retry.
                cont.resumeWithException(errorFluentResponse)
            } catch (e: Throwable) {
                cont.resumeWithException(e)
            }
        }
    }
}
