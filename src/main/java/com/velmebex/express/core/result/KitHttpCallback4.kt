/*
 * Resumes a coroutine Continuation from Retrofit's callback, once for each outcome. A transport
 * error is rethrown into it and a 2xx body is returned through it. Any other status is read as a
 * JSON ResponseData from the error body and raised in the coroutine as a FlashErrorResponse.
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

class KitHttpCallback4(private val cont: Continuation<Any>) : Callback<Any?> {
    override fun onFailure(call: Call<Any?>, throwable: Throwable) {
        cont.resumeWithException(throwable)
    }

    override fun onResponse(call: Call<Any?>, response: retrofit2.Response<Any?>) {
        if (response.isSuccessful) {
            cont.resume(response.body()!!)
        } else {
            try {
                // The Kotlin property .type calls TypeToken.getType(), giving the parameterized
                // ResponseData<*> type and not a raw class.
                var type = KitHttpCallback4Token().type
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
