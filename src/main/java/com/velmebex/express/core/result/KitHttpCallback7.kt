/*
 * Links a Retrofit Callback with a suspended coroutine, resuming its Continuation once per call.
 * Thrown transport errors are forwarded as they are, and successful responses deliver their body.
 * Other responses are converted from their JSON error body into ResponseData and delivered as a
 * FlashErrorResponse exception.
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

class KitHttpCallback7 (private val cont: Continuation<Any>) : Callback<Any?> {
    override fun onFailure(call: Call<Any?>, throwable: Throwable) {
        cont.resumeWithException(throwable)
    }

    override fun onResponse(call: Call<Any?>, response: retrofit2.Response<Any?>) {
        if (response.isSuccessful) {
            cont.resume(response.body()!!)
        } else {
            try {
                // KitHttpCallback7Token supplies the parameterized type, because a plain
                // ResponseData class reference would lose its type argument.
                var type = KitHttpCallback7Token().type
                val json = response.errorBody()?.string()
                val netError: ResponseData<*> = Gson().fromJson(json, type)
                val netException = FlashErrorResponse(netError)
                cont.resumeWithException(netException)
            } catch (e: Throwable) {
                cont.resumeWithException(e)
            }
        }
    }
}
