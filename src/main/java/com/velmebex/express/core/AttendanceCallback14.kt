/*
 * Links a Retrofit callback to a coroutine continuation. A success resumes with the non-null body,
 * and a network failure is passed on as the exception. A non-success reply has its error JSON
 * decoded generically and is raised as FlashErrorResponse.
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

class AttendanceCallback14(private val cont: Continuation<Any?>) : Callback<Any?> {
    override fun onFailure(call: Call<Any?>, throwable: Throwable) {
        cont.resumeWithException(throwable)
    }

    override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
        if (response.isSuccessful) {
            // The body is assumed present here, as the !! asserts.
            cont.resume(response.body()!!)
        } else {
            try {
                val type = AttendanceErrorType14().type
                // The error text is parsed against Any?, which yields Gson's generic maps, lists
                // and primitive values.
                val body = Gson().fromJson<Any>(response.errorBody()?.string(), type)
                cont.resumeWithException(FlashErrorResponse(body))
            } catch (e: Throwable) {
                cont.resumeWithException(e)
            }
        }
    }
}
