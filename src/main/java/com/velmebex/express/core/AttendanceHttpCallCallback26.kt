/*
 * Bridges a Retrofit callback to a suspended coroutine, resuming it exactly once per call: a
 * success resumes with the body, an error status resumes with a FlashErrorResponse wrapping the
 * parsed error JSON, and a transport failure resumes with its throwable.
 */
package com.velmebex.express.core

import com.velmebex.core.netx.call.FlashErrorResponse
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlin.Result
import kotlin.coroutines.Continuation
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AttendanceHttpCallCallback26(private val continuation: Continuation<Any?>) : Callback<Any?> {
    override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
        if(response.isSuccessful){
            // runCatching turns a null body into a failed result carrying the
            // NullPointerException.
            continuation.resumeWith(runCatching { response.body()!! })
        }else{
            try {
                // TypeToken<Any?> makes Gson build plain maps, lists or primitives, and any read
                // or parse exception is caught below.
                val target: Any? = Gson().fromJson(response.errorBody()?.string(), object :
                    TypeToken<Any?>() {}.getType())
                continuation.resumeWith(Result.failure(FlashErrorResponse(target)))
            } catch (e: Throwable) {
                continuation.resumeWith(Result.failure(e))
            }
        }
    }

    override fun onFailure(call: Call<Any?>, throwable: Throwable) {
        continuation.resumeWith(Result.failure(throwable))
    }
}
