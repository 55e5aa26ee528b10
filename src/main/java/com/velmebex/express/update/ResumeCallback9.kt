/*
 * Resumes a suspended coroutine from a Retrofit callback: success codes pass the body on,
 * transport failures pass their throwable, and other codes fail with a FlashErrorResponse holding
 * the error body parsed as generic JSON.
 */
package com.velmebex.express.update

import com.velmebex.core.netx.call.FlashErrorResponse
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlin.coroutines.Continuation
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ResumeCallback9(private val continuation: Continuation<Any>) : Callback<Any> {
    /**
     * Using TypeToken<Any>, Gson produces plain maps, lists, strings, numbers or booleans.
     */
    private class ErrorType : TypeToken<Any>()
    override fun onFailure(call: Call<Any>, throwable: Throwable) {
        continuation.resumeWith(kotlin.Result.failure(throwable))
    }

    override fun onResponse(call: Call<Any>, response: Response<Any>) {
        if (response.isSuccessful) {
            continuation.resumeWith(kotlin.Result.success(response.body()!!))
        } else {
            // An unsuccessful call resumes with the error body parsed into a FlashErrorResponse
            try {
                // string() consumes the error body; an absent body makes Gson return null.
                val errorResponse = FlashErrorResponse(
                    Gson().fromJson<Any>(
                        response.errorBody()?.string(),
                        ErrorType().type
                    )
                )
                continuation.resumeWith(kotlin.Result.failure(errorResponse))
            } catch (e: Throwable) {
                // A failure during reading, parsing or construction is passed on instead of the
                // HTTP error.
                continuation.resumeWith(kotlin.Result.failure(e))
            }
        }
    }
}
