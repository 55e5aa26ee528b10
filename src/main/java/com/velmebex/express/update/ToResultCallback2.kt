/*
 * Hands a Retrofit result to a coroutine waiting for a nullable value: 2xx responses resume with
 * the body, transport failures with their throwable, and other statuses with a FlashErrorResponse
 * built from the error body as generic JSON.
 */
package com.velmebex.express.update

import com.velmebex.core.netx.call.FlashErrorResponse
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlin.coroutines.Continuation
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ToResultCallback2(private val continuation: Continuation<Any?>) : Callback<Any> {
    /**
     * With TypeToken<Any>, Gson yields plain maps, lists, strings, numbers or booleans.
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
                // string() reads the full error body; a missing body gives a null string, which
                // Gson parses to null.
                val errorResponse = FlashErrorResponse(
                    Gson().fromJson<Any>(
                        response.errorBody()?.string(),
                        ErrorType().type
                    )
                )
                continuation.resumeWith(kotlin.Result.failure(errorResponse))
            } catch (e: Throwable) {
                // Any exception from reading, parsing or wrapping the body becomes the failure.
                continuation.resumeWith(kotlin.Result.failure(e))
            }
        }
    }
}
