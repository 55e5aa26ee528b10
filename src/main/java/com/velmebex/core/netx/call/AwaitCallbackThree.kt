/*
 * Suspends a coroutine on a Retrofit call through its Continuation. A success resumes the caller
 * with the body. A failure or error status resumes it with an exception, either FlashErrorResponse
 * or the failure itself. The error body is parsed with ErrorBodyTypeTokenThree.
 */
package com.velmebex.core.netx.call

import com.google.gson.Gson
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class AwaitCallbackThree(val continuation: Continuation<Any>) : Callback<Any> {
    override fun onFailure(call: Call<Any>, throwable: Throwable) {
        continuation.resumeWithException(throwable)
    }

    override fun onResponse(call: Call<Any>, response: Response<Any>) {
        if (response.isSuccessful) {
            continuation.resume(response.body()!!)
        }
        else {
            try {
                val gson = Gson()
                val data =
                    response.errorBody()?.string()
                        .let {
                            gson.fromJson<Any>(
                                it,
                                ErrorBodyTypeTokenThree().type
                            )
                        }
                // The parsed body travels to the caller inside the thrown FlashErrorResponse
                // rather than as a return value.
                continuation.resumeWithException(FlashErrorResponse(data))
            } catch (e: Throwable) {
                continuation.resumeWithException(e)
            }
        }
    }
}
