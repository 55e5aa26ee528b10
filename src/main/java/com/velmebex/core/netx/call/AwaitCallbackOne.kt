/*
 * Bridges a Retrofit Callback to a coroutine Continuation, so a suspended caller resumes with the
 * body of a successful response or with an exception. A non-successful response becomes a
 * FlashErrorResponse holding the error body, parsed by Gson with ErrorBodyTypeTokenOne.
 */
package com.velmebex.core.netx.call

import com.google.gson.Gson
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class AwaitCallbackOne(val continuation: Continuation<Any>) : Callback<Any> {
    override fun onFailure(call: Call<Any>, throwable: Throwable) {
        continuation.resumeWithException(throwable)
    }

    override fun onResponse(call: Call<Any>, response: Response<Any>) {
        if (response.isSuccessful) {
            // A status in the 200–299 range resumes the caller with the body as received.
            continuation.resume(response.body()!!)
        }
        else {
            // If reading or parsing the error body throws, for example on malformed JSON, that
            // throwable reaches the caller instead.
            try {
                val gson = Gson()
                val data =
                    response.errorBody()?.string()
                        .let {
                            gson.fromJson<Any>(
                                it,
                                ErrorBodyTypeTokenOne().type
                            )
                        }
                continuation.resumeWithException(FlashErrorResponse(data))
            } catch (e: Throwable) {
                continuation.resumeWithException(e)
            }
        }
    }
}
