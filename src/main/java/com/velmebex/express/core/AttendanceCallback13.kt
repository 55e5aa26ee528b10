/*
 * Completes a suspended caller from a Retrofit response. A 2xx result resumes with its body,
 * asserted non-null, and onFailure rethrows through the continuation. Other codes wrap the
 * schemaless decoded error JSON in FlashErrorResponse.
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

class AttendanceCallback13(private val cont: Continuation<Any?>) : Callback<Any?> {
    override fun onFailure(call: Call<Any?>, throwable: Throwable) {
        cont.resumeWithException(throwable)
    }

    override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
        if (response.isSuccessful) {
            // The !! relies on the server sending a body with every success.
            cont.resume(response.body()!!)
        } else {
            try {
                val type = AttendanceErrorType13().type
                // Gson maps the JSON into plain collections and primitives because the token's
                // type is Any?.
                val body = Gson().fromJson<Any>(response.errorBody()?.string(), type)
                cont.resumeWithException(FlashErrorResponse(body))
            } catch (e: Throwable) {
                cont.resumeWithException(e)
            }
        }
    }
}
