/*
 * Resumes a suspended coroutine from a Retrofit callback: a success resumes with a non-null body,
 * an error status with a FlashErrorResponse wrapping the error JSON parsed as ResponseData, and a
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

class AttendanceHttpCallCallback3(private val continuation: Continuation<Any?>) : Callback<Any?> {
    override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
        if(response.isSuccessful){
            // runCatching turns a null body into a failure carrying the NullPointerException.
            continuation.resumeWith(runCatching { response.body()!! })
        }else{
            try {
                // The error body is parsed as ResponseData through AttendanceHttpCallType3, and a
                // read or parse exception is resumed as the failure.
                val target: Any? = Gson().fromJson(response.errorBody()?.string(),
                    AttendanceHttpCallType3().getType())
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
