/*
 * Resumes a waiting coroutine from a Retrofit call. The success body becomes its value, and a
 * network failure becomes an exception. A non-2xx reply is decoded as ResponseData JSON and thrown
 * as a FlashErrorResponse.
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

class AttendanceCallback10(private val cont: Continuation<Any?>) : Callback<Any?> {
    override fun onFailure(call: Call<Any?>, throwable: Throwable) {
        cont.resumeWithException(throwable)
    }

    override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
        if (response.isSuccessful) {
            // The !! makes a non-null success body a precondition of this branch.
            cont.resume(response.body()!!)
        } else {
            // Decoding sits inside try so that any I/O or Gson exception still completes the
            // continuation, through the catch below.
            try {
                val type = AttendanceResponseType10().type
                cont.resumeWithException(FlashErrorResponse(Gson().fromJson(response.errorBody()?.string(), type)))
            } catch (e: Throwable) {
                cont.resumeWithException(e)
            }
        }
    }
}
