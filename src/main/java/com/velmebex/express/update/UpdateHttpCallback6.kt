/*
 * Connects a Retrofit callback to a suspended coroutine, resuming the held continuation once from
 * onFailure or onResponse. A 2xx response with a body resumes with that body. A null body, a
 * transport error or a non-2xx code resumes with a failure, and non-2xx error bodies are parsed as
 * ResponseData through UpdateHttpDataToken6 and wrapped in FlashErrorResponse.
 */
package com.velmebex.express.update

import com.velmebex.core.net.ResponseData
import com.velmebex.core.netx.call.FlashErrorResponse
import com.google.gson.Gson
import java.lang.reflect.Type
import kotlin.coroutines.Continuation
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The continuation is held star-projected and cast to Continuation<Any?> on each resume, and that
 * cast is unchecked.
 */
class UpdateHttpCallback6(private val cont: Continuation<*>) : Callback<Any?> {

    @Suppress("UNCHECKED_CAST")
    override fun onFailure(call: Call<Any?>, throwable: Throwable) {
        (cont as Continuation<Any?>).resumeWith(Result.failure(throwable))
    }

    @Suppress("UNCHECKED_CAST")
    override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
        // The !! inside runCatching turns a null body into a failed Result holding a
        // NullPointerException, so a success never carries null.
        if (response.isSuccessful) {
            (cont as Continuation<Any?>).resumeWith(runCatching { response.body()!! })
        } else {
            // An IOException from reading the body or a Gson parse error is sent on in place of
            // FlashErrorResponse.
            try {
                val gson = Gson()
                val errorBody = response.errorBody()?.string()
                val type: Type = UpdateHttpDataToken6().type
                // Unsuccessful response: parse the error body and fail with it
                val error = gson.fromJson<ResponseData<*>>(errorBody, type)
                val errorResponse = FlashErrorResponse(error)
                (cont as Continuation<Any?>).resumeWith(Result.failure(errorResponse))
            } catch (throwable: Throwable) {
                (cont as Continuation<Any?>).resumeWith(Result.failure(throwable))
            }
        }
    }
}
