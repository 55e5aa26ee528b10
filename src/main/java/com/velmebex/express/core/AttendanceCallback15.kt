/*
 * Resumes a suspended coroutine with a Retrofit result. On success it resumes with the body,
 * required non-null, and on failure with the thrown error. Non-2xx replies are parsed as untyped
 * JSON and reported through FlashErrorResponse.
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

class AttendanceCallback15(private val cont: Continuation<Any?>) : Callback<Any?> {
    override fun onFailure(call: Call<Any?>, throwable: Throwable) {
        cont.resumeWithException(throwable)
    }

    override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
        if (response.isSuccessful) {
            // The !! treats a missing success body as outside this branch's contract.
            cont.resume(response.body()!!)
        } else {
            try {
                val type = AttendanceErrorType15().type
                // Decoding to Any? produces generic collections and primitives, not a typed model.
                val body = Gson().fromJson<Any>(response.errorBody()?.string(), type)
                cont.resumeWithException(FlashErrorResponse(body))
            } catch (e: Throwable) {
                cont.resumeWithException(e)
            }
        }
    }
}
