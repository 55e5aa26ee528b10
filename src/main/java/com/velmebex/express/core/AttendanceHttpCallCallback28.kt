/*
 * Turns one Retrofit callback into a single coroutine resumption: a success gives the body, an
 * error status gives a FlashErrorResponse of the parsed error JSON, and a transport failure gives
 * its throwable.
 */
package com.velmebex.express.core

import com.velmebex.core.netx.call.FlashErrorResponse
import com.google.gson.Gson
import kotlin.Result
import kotlin.coroutines.Continuation
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AttendanceHttpCallCallback28(private val continuation: Continuation<Any?>) : Callback<Any?> {
    override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
        if(response.isSuccessful){
            // The body is not checked, so a null body resumes as a successful null.
            continuation.resumeWith(Result.success(response.body()))
        }else{
            try {
                // AttendanceHttpCallType28 makes Gson parse the error JSON into plain maps, lists
                // or primitives, and a read or parse exception resumes as itself.
                val target: Any? = Gson().fromJson(response.errorBody()?.string(),
                    AttendanceHttpCallType28().getType())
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
