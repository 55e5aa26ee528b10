/*
 * Bridges a Retrofit callback to a suspended coroutine. A successful response resumes it with the
 * body, while a transport failure or an error status resumes it with an exception.
 */
package com.velmebex.express.core

import com.velmebex.core.netx.call.FlashErrorResponse
import com.google.gson.Gson
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class FlashResponseCallback(private val cont: Continuation<Any>) : Callback<Any> {

    override fun onFailure(call: Call<Any>, throwable: Throwable) {
        cont.resumeWithException(throwable)
    }

    override fun onResponse(call: Call<Any>, response: Response<Any>) {
        if (response.isSuccessful) {
            cont.resume(response.body()!!)
        } else {
            try {
                // The error body is parsed with Gson against FlashErrorTypeToken's type. If
                // reading or parsing fails, the catch below resumes with that exception instead,
                // so the continuation is still resumed exactly once.
                val resTypeToken = FlashErrorTypeToken().type
                // A missing error body is parsed as null and still reported as a FlashErrorResponse
                cont.resumeWithException(FlashErrorResponse(Gson().fromJson(response.errorBody()?.string(), resTypeToken)))
            } catch (e: Throwable) {
                cont.resumeWithException(e)
            }
        }
    }

}
