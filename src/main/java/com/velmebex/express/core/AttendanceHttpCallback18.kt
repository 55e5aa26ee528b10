/*
 * Bridges a Retrofit callback to a suspended coroutine. The caller passes in its Continuation, and
 * Retrofit later calls either onFailure or onResponse. Each branch then resumes that continuation
 * once: with the body on a 2xx reply, or with an exception otherwise. Error bodies are parsed by
 * Gson into an untyped value through an inline anonymous TypeToken.
 */
package com.velmebex.express.core

import com.velmebex.core.netx.call.FlashErrorResponse
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * COROUTINE CALLBACK
 */
class AttendanceHttpCallback18(private val cont: Continuation<Any>) : Callback<Any> {
    override fun onFailure(call: Call<Any>, throwable: Throwable) {
        cont.resumeWithException(throwable)
    }

    override fun onResponse(call: Call<Any>, response: Response<Any>) {
        if (response.isSuccessful) {
            val body = response.body()
            // A 2xx reply can still have a null body (for example 204 No Content), so the awaiting
            // coroutine gets an exception instead of a null result.
            if (body == null) {
                cont.resumeWithException(NullPointerException("Response body is null"))
            } else {
                cont.resume(body)
            }
        } else {
            // Any exception from reading or parsing the error body, such as malformed JSON or an
            // I/O failure, is caught and passed to the coroutine rather than thrown out of
            // onResponse.
            try {
                val errorBody = response.errorBody()
                // string() consumes the error stream, so it can be read only once here.
                val errorResponse = Gson().fromJson<Any>(
                    errorBody?.string(),
                    object : TypeToken<Any>() {}.type
                )
                cont.resumeWithException(FlashErrorResponse(errorResponse))
            } catch (ex: Throwable) {
                cont.resumeWithException(ex)
            }
        }
    }
}
