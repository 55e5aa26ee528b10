/*
 * Resumes the waiting coroutine from a Retrofit callback: a 2xx response resumes with its body, a
 * transport failure with its throwable, and any other status with a FlashErrorResponse wrapping
 * the ResponseData parsed from the error body.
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

class GetResultCallback3(private val continuation: Continuation<Any>) : Callback<Any> {
    /**
     * Subclassing TypeToken keeps the generic ResponseData<*> type past erasure for Gson.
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
                // A 404, for example, lands here; a missing error body gives Gson a null string,
                // which it parses to null.
                val gson = Gson().fromJson<ResponseData<*>>(response.errorBody()?.string(), ErrorType().type)
                val errorResponse = FlashErrorResponse(gson)
                continuation.resumeWith(kotlin.Result.failure(errorResponse))
            } catch (e: Throwable) {
                // Reading, parsing or wrapping errors take the HTTP error's place.
                continuation.resumeWith(kotlin.Result.failure(e))
            }
        }
    }
}
