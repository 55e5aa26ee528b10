/*
 * Adapts Retrofit's asynchronous callback to a coroutine continuation, so a suspended caller
 * receives the call's outcome as a return value or as a thrown exception. Network and I/O failures
 * passed to onFailure reach the caller unchanged.
 */
package com.velmebex.express.update

import com.velmebex.core.netx.call.FlashErrorResponse
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

// Resumes with the body on success, otherwise with a FlashErrorResponse parsed from the error body.
class AwaitFlashResponseCallback4<T>(val cont: Continuation<T>) : Callback<T> {
    override fun onFailure(call: Call<T>, throwable: Throwable) {
        cont.resumeWithException(throwable)
    }

    override fun onResponse(call: Call<T>, response: Response<T>) {
        if (response.isSuccessful) {
            val body = response.body()!!
            cont.resume(body)
        } else {
            // If reading or parsing the error body throws, the caller is resumed with that
            // exception instead, so the continuation still completes.
            try {
                val e = FlashErrorResponse(
                    Gson().fromJson(
                        response.errorBody()?.string(),
                        object : TypeToken<T>() {}.type
                    )
                )
                cont.resumeWithException(e)
            } catch (e: Throwable) {
                cont.resumeWithException(e)
            }
        }
    }
}
