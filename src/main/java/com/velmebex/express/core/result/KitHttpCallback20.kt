/*
 * Completes a suspended coroutine from a Retrofit callback, resuming it exactly once on each path.
 * A transport failure passes its throwable and a successful response passes its body. An
 * unsuccessful response is decoded from its JSON error body into ResponseData through
 * KitHttpCallback20Token and delivered as a FlashErrorResponse exception.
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

class KitHttpCallback20(private val cont: Continuation<Any>) : Callback<Any?> {
    override fun onFailure(call: Call<Any?>, throwable: Throwable) {
        cont.resumeWithException(throwable)
    }

    override fun onResponse(call: Call<Any?>, response: retrofit2.Response<Any?>) {
        if (response.isSuccessful) {
            cont.resume(response.body()!!)
        } else {
            try {
                var type = KitHttpCallback20Token().getType()
                // errorBody().string() reads the OkHttp body stream, which can be consumed only
                // once.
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
