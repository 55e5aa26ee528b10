/*
 * Adapts a Retrofit Callback to a coroutine Continuation: network errors fail it unchanged, 2xx
 * replies resume it with the body, and other statuses parse the error body as ResponseData through
 * ResponseBodyCallback15Type and fail it with FlashErrorResponse.
 */
package com.velmebex.express.core.result

import com.velmebex.core.net.ResponseData
import com.velmebex.core.netx.call.FlashErrorResponse
import com.google.gson.Gson
import kotlin.coroutines.Continuation
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** Resumes [cont] with the response body, or fails it with the parsed error body. */
class ResponseBodyCallback15<T1>(private val cont: Continuation<T1>) : Callback<T1> {
    override fun onFailure(call: Call<T1>, throwable: Throwable) {
        cont.resumeWith(Result.failure(throwable))
    }

    override fun onResponse(call: Call<T1>, response: Response<T1>) {
        if (response.isSuccessful) {
            // runCatching turns a null body, such as a 204 reply, into a NullPointerException
            // failure rather than a throw.
            cont.resumeWith(runCatching { response.body()!! })
            return
        }

        // An I/O error while reading the error stream, or malformed JSON, fails the continuation
        // with that exception.
        try {
            val errorResponse = Gson().fromJson<ResponseData<out Any>>(
                response.errorBody()?.string(),
                ResponseBodyCallback15Type().type
            )
            cont.resumeWith(Result.failure(FlashErrorResponse(errorResponse)))
        } catch (exp: Throwable) {
            cont.resumeWith(Result.failure(exp))
        }
    }
}
