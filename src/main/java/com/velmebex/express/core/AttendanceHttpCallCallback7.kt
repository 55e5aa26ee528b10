/*
 * Resumes a suspended coroutine from a Retrofit callback: a success resumes with the body, an
 * error status with a FlashErrorResponse wrapping the error JSON parsed as ResponseData, and a
 * transport failure with its throwable.
 */
package com.velmebex.express.core

import com.velmebex.core.netx.call.FlashErrorResponse
import com.google.gson.Gson
import kotlin.Result
import kotlin.coroutines.Continuation
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AttendanceHttpCallCallback7(private val continuation: Continuation<Any?>) : Callback<Any?> {
    override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
        if(response.isSuccessful){
            // The body must be non-null on success, because !! throws a NullPointerException from
            // onResponse itself.
            continuation.resumeWith(Result.success(response.body()!!))
        }else{
            try {
                // AttendanceHttpCallType7 makes Gson read the error JSON as ResponseData, and a
                // read or parse exception resumes as the failure.
                val target: Any? = Gson().fromJson(response.errorBody()?.string(),
                    AttendanceHttpCallType7().getType())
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
