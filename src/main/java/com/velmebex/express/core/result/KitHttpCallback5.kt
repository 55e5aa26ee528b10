/*
 * Hands the outcome of an enqueued Retrofit call to a coroutine Continuation, resuming it once. A
 * failure forwards its throwable and a successful response forwards its body. An error response
 * has its JSON error body parsed into ResponseData using KitHttpCallback5Token, then resumes the
 * coroutine with FlashErrorResponse.
 */
package com.velmebex.express.core.result

import com.velmebex.core.net.ResponseData
import com.velmebex.core.netx.call.FlashErrorResponse
import com.google.gson.Gson
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import retrofit2.Call
import retrofit2.Callback

class KitHttpCallback5(private val cont: Continuation<Any>) : Callback<Any?> {

    override fun onFailure(call: Call<Any?>, throwable: Throwable) {
        cont.resumeWithException(throwable)
    }

    override fun onResponse(call: Call<Any?>, response: retrofit2.Response<Any?>) {
        if (response.isSuccessful) {
            cont.resume(response.body()!!)
        } else {
            try {
                var type = KitHttpCallback5Token().getType()
                val json = response.errorBody()?.string()
                val netError: ResponseData<*> = Gson().fromJson(json, type)
                val netException = FlashErrorResponse(netError)
                cont.resumeWithException(netException)
            } catch (e: Throwable) {
                // Parse or I/O errors take the place of FlashErrorResponse, so the coroutine still
                // resumes with an exception.
                cont.resumeWithException(e)
            }
        }
    }
}
