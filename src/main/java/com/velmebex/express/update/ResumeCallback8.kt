/*
 * Bridges a Retrofit callback to a suspended coroutine: a 2xx body resumes it successfully, a
 * transport failure resumes it with that throwable, and other statuses resume it with a
 * FlashErrorResponse built from the untyped parsed error body.
 */
package com.velmebex.express.update

import com.velmebex.core.netx.call.FlashErrorResponse
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlin.coroutines.Continuation
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ResumeCallback8(private val continuation: Continuation<Any>) : Callback<Any> {
    /**
     * With TypeToken<Any>, Gson yields generic maps, lists and primitives instead of a typed
     * object.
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
                // For a 500, for instance, the error body text is parsed here; a missing body
                // gives null.
                val errorResponse = FlashErrorResponse(
                    Gson().fromJson<Any>(
                        response.errorBody()?.string(),
                        ErrorType().type
                    )
                )
                continuation.resumeWith(kotlin.Result.failure(errorResponse))
            } catch (e: Throwable) {
                // Errors while reading or parsing replace the HTTP error.
                continuation.resumeWith(kotlin.Result.failure(e))
            }
        }
    }
}
