/*
 * Bridges a Retrofit callback to a coroutine continuation for calls typed as Any. A 2xx body
 * resumes normally, while a missing body or a transport failure resumes with an exception. An
 * error response is parsed into an untyped value and resumed as FlashErrorResponse.
 */
package com.velmebex.core.netx.coroutines

import com.velmebex.core.netx.call.FlashErrorResponse
import com.google.gson.Gson
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Retrofit 回调，将请求结果 resume 到 [continuation]
 */
class ResumeCallback(private val continuation: Continuation<Any>): Callback<Any> {
    override fun onFailure(call: Call<Any>, throwable: Throwable) {
        continuation.resumeWithException(throwable)
    }

    override fun onResponse(call: Call<Any>, response: Response<Any>) {
        if (response.isSuccessful) {
            val body = response.body()
            if (body != null) {
                continuation.resume(body)
            } else {
                continuation.resumeWithException(NullPointerException("Response body is null"))
            }
        } else {
            try {
                val errorBaseBody = response.errorBody()?.string()
                // CallbackErrorType targets Any, so Gson yields generic maps, lists or primitives
                // rather than a model, unlike the reified F in awaitFlashResponse.
                val errorData = Gson().fromJson<Any>(errorBaseBody, CallbackErrorType().type)
                continuation.resumeWithException(FlashErrorResponse(errorData))
            } catch (throwable: Throwable) {
                continuation.resumeWithException(throwable)
            }
        }
    }

}
