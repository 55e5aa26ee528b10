/*
 * Resumes a waiting coroutine from a Retrofit callback: 2xx responses resume with the body,
 * transport errors with their throwable, and other statuses with a FlashErrorResponse wrapping the
 * error body parsed as untyped JSON.
 */
package com.velmebex.express.update

import com.velmebex.core.netx.call.FlashErrorResponse
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlin.coroutines.Continuation
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ResumeCallback7(private val continuation: Continuation<Any>) : Callback<Any> {
    /**
     * TypeToken<Any> makes Gson return plain maps, lists, strings, numbers or booleans rather than
     * a model class.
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
                // A null error body gives Gson a null string, which it turns into null.
                val errorResponse = FlashErrorResponse(
                    Gson().fromJson<Any>(
                        response.errorBody()?.string(),
                        ErrorType().type
                    )
                )
                continuation.resumeWith(kotlin.Result.failure(errorResponse))
            } catch (e: Throwable) {
                // A read, parse or constructor failure is what the coroutine receives instead.
                continuation.resumeWith(kotlin.Result.failure(e))
            }
        }
    }
}
