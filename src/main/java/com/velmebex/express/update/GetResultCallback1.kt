/*
 * Resumes a suspended coroutine from a Retrofit callback: a 2xx body as success, a transport
 * failure as its throwable, and any other status as a FlashErrorResponse from the parsed error
 * body.
 */
package com.velmebex.express.update

import com.velmebex.core.net.ResponseData
import com.velmebex.core.netx.call.FlashErrorResponse
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlin.coroutines.Continuation
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GetResultCallback1(private val continuation: Continuation<Any>) : Callback<Any> {
    /**
     * Subclassing TypeToken keeps ResponseData<*> past erasure, so Gson knows the target type.
     */
    private class ErrorType : TypeToken<ResponseData<*>>()
    override fun onFailure(call: Call<Any>, throwable: Throwable) {
        continuation.resumeWith(kotlin.Result.failure(throwable))
    }

    override fun onResponse(call: Call<Any>, response: Response<Any>) {
        if (response.isSuccessful) {
            continuation.resumeWith(kotlin.Result.success(response.body()!!))
        } else {
            // An unsuccessful call resumes with the error body parsed into a FlashErrorResponse
            try {
                // With no error body the string is null, and Gson returns null for a null input.
                val gson = Gson().fromJson<ResponseData<*>>(response.errorBody()?.string(), ErrorType().type)
                val errorResponse = FlashErrorResponse(gson)
                continuation.resumeWith(kotlin.Result.failure(errorResponse))
            } catch (e: Throwable) {
                // A failure while reading, parsing or wrapping the body replaces the HTTP error as
                // the result.
                continuation.resumeWith(kotlin.Result.failure(e))
            }
        }
    }
}
