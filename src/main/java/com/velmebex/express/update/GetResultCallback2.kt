/*
 * Turns a Retrofit callback into a coroutine resumption: a 2xx status resumes with the body, a
 * transport error resumes with that throwable, and other statuses fail with a FlashErrorResponse
 * built from the error body.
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

class GetResultCallback2(private val continuation: Continuation<Any>) : Callback<Any> {
    /**
     * The subclass keeps the ResponseData<*> type argument at runtime, which Gson needs to parse
     * the error body.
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
                // string() reads the whole error body; when that body is absent, Gson is handed
                // null and returns null.
                val gson = Gson().fromJson<ResponseData<*>>(response.errorBody()?.string(), ErrorType().type)
                val errorResponse = FlashErrorResponse(gson)
                continuation.resumeWith(kotlin.Result.failure(errorResponse))
            } catch (e: Throwable) {
                // Read or parse errors become the failure instead.
                continuation.resumeWith(kotlin.Result.failure(e))
            }
        }
    }
}
