/*
 * Adapts a Retrofit Callback to a suspended coroutine. Transport errors resume exceptionally
 * as-is, and success resumes with the non-null body. A non-success status parses the error JSON
 * without a schema and throws it wrapped in FlashErrorResponse.
 */
package com.velmebex.express.core

import com.velmebex.core.netx.call.FlashErrorResponse
import com.google.gson.Gson
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AttendanceCallback12(private val cont: Continuation<Any?>) : Callback<Any?> {
    override fun onFailure(call: Call<Any?>, throwable: Throwable) {
        cont.resumeWithException(throwable)
    }

    override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
        if (response.isSuccessful) {
            // The !! means this path expects a non-null body.
            cont.resume(response.body()!!)
        } else {
            try {
                val type = AttendanceErrorType12().type
                // The Any? token gives Gson no target class, so the error body becomes generic
                // maps, lists and primitives.
                val body = Gson().fromJson<Any>(response.errorBody()?.string(), type)
                cont.resumeWithException(FlashErrorResponse(body))
            } catch (e: Throwable) {
                cont.resumeWithException(e)
            }
        }
    }
}
