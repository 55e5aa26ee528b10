/*
 * Adapts a Retrofit Callback to a coroutine Continuation: the first outcome Retrofit reports
 * resumes it once. A 2xx body is the result, and an empty body becomes a NullPointerException. An
 * error reply is parsed into the ResponseData shape and wrapped in FlashErrorResponse.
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

/**
 * COROUTINE CALLBACK
 */
class AttendanceHttpCallback2(private val cont: Continuation<Any>) : Callback<Any> {
    override fun onFailure(call: Call<Any>, throwable: Throwable) {
        cont.resumeWithException(throwable)
    }

    override fun onResponse(call: Call<Any>, response: Response<Any>) {
        if (response.isSuccessful) {
            val body = response.body()
            // A 2xx reply such as 204 can arrive without a body; that case is delivered as an
            // exception, not as null.
            if (body != null) cont.resume(body)
            else cont.resumeWithException(NullPointerException("Response body is null"))
        } else {
            try {
                val errorBody = response.errorBody()
                // Parsing uses ResponseData<out Any> from AttendanceHttpCallback2TypeToken, so
                // error JSON is read into that envelope even though fromJson is typed Any.
                val errorResponse = Gson().fromJson<Any>(
                    errorBody?.string(),
                    AttendanceHttpCallback2TypeToken().type
                )
                cont.resumeWithException(FlashErrorResponse(errorResponse))
            } catch (ex: Throwable) {
                // A parse or read failure replaces the FlashErrorResponse as the exception the
                // coroutine receives.
                cont.resumeWithException(ex)
            }
        }
    }
}
