/*
 * Bridges a Retrofit callback to a coroutine continuation: success resumes with the body, an HTTP
 * error body is decoded through AttResultType4 and thrown as FlashErrorResponse, and transport
 * failures pass through unchanged.
 */
package com.velmebex.express.core

import com.velmebex.core.netx.call.FlashErrorResponse
import com.google.gson.Gson
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

// Resumes with the body on success, otherwise with a FlashErrorResponse parsed from the error body.
class AttResultCallback4<Any>(val cont: Continuation<Any>): Callback<Any> {

    /**
     * Retrofit reports network and request failures here, and they are rethrown at the suspension
     * point as they are.
     */
    override fun onFailure(call: Call<Any>, throwable: Throwable) {
        cont.resumeWithException(throwable)
    }

    override fun onResponse(call: Call<Any>, response: Response<Any>) {
        if(response.isSuccessful){
            cont.resume(response.body()!!)
        } else {
            try {
                // The error body is consumed here, and a read or parse error is caught below so
                // cont still resumes.
                val responseData = Gson().fromJson<Any>(response.errorBody()?.string(), AttResultType4().type)
                val flashErrorResponse = FlashErrorResponse(responseData)
                cont.resumeWithException(flashErrorResponse)
            } catch (e: Throwable) {
                // The caller then sees the Gson or I/O exception instead of a FlashErrorResponse.
                cont.resumeWithException(e)
            }
        }
    }

}
