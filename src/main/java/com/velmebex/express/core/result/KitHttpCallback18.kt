/*
 * Bridges a Retrofit Callback to a coroutine Continuation, resuming it once per call. A transport
 * failure resumes it with the thrown error and a successful response resumes it with the body. Any
 * other response has its error body parsed as JSON into ResponseData and is resumed as a
 * FlashErrorResponse exception.
 */
package com.velmebex.express.core.result

import com.velmebex.core.net.ResponseData
import com.velmebex.core.netx.call.FlashErrorResponse
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import retrofit2.Call
import retrofit2.Callback

class KitHttpCallback18(private val cont: Continuation<Any>) : Callback<Any?> {

    override fun onFailure(call: Call<Any?>, throwable: Throwable) {
        cont.resumeWithException(throwable)
    }

    override fun onResponse(call: Call<Any?>, response: retrofit2.Response<Any?>) {
        if (response.isSuccessful) {
            cont.resume(response.body()!!)
        } else {
            try {
                // The anonymous TypeToken subclass keeps the generic ResponseData<*> type, which
                // erasure would otherwise drop, so Gson gets the parameterized type.
                var type = object : TypeToken<ResponseData<*>>() {}.getType()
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
