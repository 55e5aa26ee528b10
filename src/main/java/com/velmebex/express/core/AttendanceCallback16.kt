/*
 * Hands a Retrofit call outcome to a waiting coroutine. A success with a body resumes normally. A
 * success without one resumes with a NullPointerException, and a transport failure passes straight
 * through. Other statuses decode the error JSON untyped and resume with FlashErrorResponse.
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

class AttendanceCallback16(private val cont: Continuation<Any?>) : Callback<Any?> {
    override fun onFailure(call: Call<Any?>, throwable: Throwable) {
        cont.resumeWithException(throwable)
    }

    override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
        if (response.isSuccessful) {
            // Checking body explicitly keeps a null success body on the exceptional path, with a
            // descriptive message, rather than resuming with null.
            val body = response.body()
            if (body != null) cont.resume(body) else cont.resumeWithException(NullPointerException("Response body is null"))
        } else {
            try {
                val type = AttendanceErrorType16().type
                // Gson turns the error text into plain maps, lists or primitives, since the target
                // type is Any?.
                val body = Gson().fromJson<Any>(response.errorBody()?.string(), type)
                cont.resumeWithException(FlashErrorResponse(body))
            } catch (e: Throwable) {
                cont.resumeWithException(e)
            }
        }
    }
}
