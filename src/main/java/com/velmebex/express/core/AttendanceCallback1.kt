/*
 * Bridges a Retrofit callback to a suspended coroutine. A transport failure resumes it with the
 * thrown error, and a successful response resumes it with the body, which may be null. Any other
 * status resumes it with a FlashErrorResponse built from the decoded error JSON.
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

class AttendanceCallback1(private val cont: Continuation<Any?>) : Callback<Any?> {
    override fun onFailure(call: Call<Any?>, throwable: Throwable) {
        cont.resumeWithException(throwable)
    }

    override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
        if (response.isSuccessful) {
            cont.resume(response.body())
        } else {
            try {
                // The anonymous TypeToken subclass keeps the ResponseData<*> type at runtime, so
                // Gson decodes the error body into that wrapper.
                val type = AttendanceResponseType1().type
                cont.resumeWithException(FlashErrorResponse(Gson().fromJson(response.errorBody()?.string(), type)))
            } catch (e: Throwable) {
                cont.resumeWithException(e)
            }
        }
    }
}
