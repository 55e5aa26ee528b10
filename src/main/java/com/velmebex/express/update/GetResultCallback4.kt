/*
 * Connects a Retrofit callback to a suspended coroutine: a 2xx status resumes with the body, a
 * transport failure resumes with its throwable, and other statuses resume with a
 * FlashErrorResponse made from the error body parsed as ResponseData.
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

class GetResultCallback4(private val continuation: Continuation<Any>) : Callback<Any> {
    /**
     * Subclassing TypeToken keeps ResponseData<*> past erasure, so Gson gets the full target type.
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
                // The error body is read in full by string(); if it is absent, Gson gets null and
                // returns null.
                val gson = Gson().fromJson<ResponseData<*>>(response.errorBody()?.string(), ErrorType().type)
                val errorResponse = FlashErrorResponse(gson)
                continuation.resumeWith(kotlin.Result.failure(errorResponse))
            } catch (e: Throwable) {
                // Any exception from reading, parsing or wrapping becomes the failure.
                continuation.resumeWith(kotlin.Result.failure(e))
            }
        }
    }
}
