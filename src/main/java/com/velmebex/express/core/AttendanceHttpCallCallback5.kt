/*
 * Resumes a waiting coroutine once per Retrofit result: a success with the body, an error status
 * with a FlashErrorResponse wrapping the error JSON parsed as ResponseData, and a transport
 * failure with its throwable.
 */
package com.velmebex.express.core

import com.velmebex.core.netx.call.FlashErrorResponse
import com.google.gson.Gson
import kotlin.Result
import kotlin.coroutines.Continuation
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AttendanceHttpCallCallback5(private val continuation: Continuation<Any?>) : Callback<Any?> {
    override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
        if(response.isSuccessful){
            // The body is not checked, so a null body resumes as a successful null.
            continuation.resumeWith(Result.success(response.body()))
        }else{
            try {
                // AttendanceHttpCallType5 makes Gson read the error JSON as ResponseData, and a
                // read or parse exception resumes as that exception.
                val target: Any? = Gson().fromJson(response.errorBody()?.string(),
                    AttendanceHttpCallType5().getType())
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
