/*
 * Turns one Retrofit Call result into a coroutine resumption. A 2xx reply resumes with its
 * non-null body, and onFailure passes the error through. Other statuses decode the error JSON
 * untyped and resume with a FlashErrorResponse holding it.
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

class AttendanceCallback11(private val cont: Continuation<Any?>) : Callback<Any?> {
    override fun onFailure(call: Call<Any?>, throwable: Throwable) {
        cont.resumeWithException(throwable)
    }

    override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
        if (response.isSuccessful) {
            // The !! requires the successful response to carry a body.
            cont.resume(response.body()!!)
        } else {
            try {
                val type = AttendanceErrorType11().type
                // With an Any? token, Gson yields its generic form: maps, lists, strings, numbers
                // or booleans. A missing error body gives a null string here.
                val body = Gson().fromJson<Any>(response.errorBody()?.string(), type)
                cont.resumeWithException(FlashErrorResponse(body))
            } catch (e: Throwable) {
                cont.resumeWithException(e)
            }
        }
    }
}
