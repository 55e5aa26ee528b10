/*
 * Resumes a coroutine that expects a nullable value from a Retrofit callback: a 2xx body resumes
 * it, a transport failure passes its throwable, and any other status fails with a
 * FlashErrorResponse wrapping the error body parsed as untyped JSON.
 */
package com.velmebex.express.update

import com.velmebex.core.netx.call.FlashErrorResponse
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlin.coroutines.Continuation
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ToResultCallback1(private val continuation: Continuation<Any?>) : Callback<Any> {
    /**
     * TypeToken<Any> lets Gson return generic maps, lists and primitives rather than a model
     * class.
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
                // A 401, for example, arrives here; with no error body, Gson is given null and
                // returns null.
                val errorResponse = FlashErrorResponse(
                    Gson().fromJson<Any>(
                        response.errorBody()?.string(),
                        ErrorType().type
                    )
                )
                continuation.resumeWith(kotlin.Result.failure(errorResponse))
            } catch (e: Throwable) {
                // Read or parse errors become the failure in place of the HTTP error.
                continuation.resumeWith(kotlin.Result.failure(e))
            }
        }
    }
}
