/*
 * Resumes a suspended coroutine from a Retrofit callback: a success resumes with the body, an
 * error status with a FlashErrorResponse holding the parsed error JSON, and a transport failure
 * with its throwable.
 */
package com.velmebex.express.core

import com.velmebex.core.netx.call.FlashErrorResponse
import com.google.gson.Gson
import kotlin.Result
import kotlin.coroutines.Continuation
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AttendanceHttpCallCallback27(private val continuation: Continuation<Any?>) : Callback<Any?> {
    override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
        if(response.isSuccessful){
            // A null body is passed on as a successful null result.
            continuation.resumeWith(Result.success(response.body()))
        }else{
            try {
                // AttendanceHttpCallType27 asks Gson for plain maps, lists or primitives, and a
                // read or parse exception resumes as that exception.
                val target: Any? = Gson().fromJson(response.errorBody()?.string(),
                    AttendanceHttpCallType27().getType())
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
