/*
 * Connects a Retrofit Callback to a coroutine Continuation so that each call ends in one
 * resumption. Transport failures resume with their throwable and successful responses resume with
 * the body. Error statuses have their JSON error body parsed into ResponseData and resume with a
 * FlashErrorResponse wrapping it.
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

class KitHttpCallback3(private val cont: Continuation<Any>) : Callback<Any?> {

    override fun onFailure(call: Call<Any?>, throwable: Throwable) {
        cont.resumeWithException(throwable)
    }

    override fun onResponse(call: Call<Any?>, response: retrofit2.Response<Any?>) {
        if (response.isSuccessful) {
            cont.resume(response.body()!!)
        } else {
            try {
                var type = KitHttpCallback3Token().getType()
                val json = response.errorBody()?.string()
                val netError: ResponseData<*> = Gson().fromJson(json, type)
                val netException = FlashErrorResponse(netError)
                cont.resumeWithException(netException)
            } catch (e: Throwable) {
                // Covers failures while reading the body, parsing JSON or building
                // FlashErrorResponse, so the coroutine is never left suspended on this path.
                cont.resumeWithException(e)
            }
        }
    }
}
