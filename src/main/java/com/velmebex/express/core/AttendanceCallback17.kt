/*
 * Connects a Retrofit callback to a coroutine. Success resumes with the body, even when it is
 * null, and onFailure resumes with the thrown error. Any other status parses the error JSON
 * untyped and resumes with FlashErrorResponse around it.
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

class AttendanceCallback17(private val cont: Continuation<Any?>) : Callback<Any?> {
    override fun onFailure(call: Call<Any?>, throwable: Throwable) {
        cont.resumeWithException(throwable)
    }

    override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
        if (response.isSuccessful) {
            // No null check is made, so a bodiless success resumes the caller with null.
            cont.resume(response.body())
        } else {
            try {
                val type = AttendanceErrorType17().type
                // The Any? token makes Gson return generic maps, lists or primitives.
                val body = Gson().fromJson<Any>(response.errorBody()?.string(), type)
                cont.resumeWithException(FlashErrorResponse(body))
            } catch (e: Throwable) {
                cont.resumeWithException(e)
            }
        }
    }
}
