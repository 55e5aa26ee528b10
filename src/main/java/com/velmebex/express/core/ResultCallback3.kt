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
class ResultCallback3<Any>(val cont: Continuation<Any>): Callback<Any> {

    /**
     * A failure before any HTTP response is rethrown into the caller unchanged.
     */
    override fun onFailure(call: Call<Any>, throwable: Throwable) {
        cont.resumeWithException(throwable)
    }

    override fun onResponse(call: Call<Any>, response: Response<Any>) {
        if (response.isSuccessful) {
            // Requires a body on success; a null body resumes the caller with an exception.
            val body = response.body()
            if (body != null) cont.resume(body) else cont.resumeWithException(NullPointerException("Response body is null"))

        } else {
            try {
                // Decodes with ResultType3 and consumes the error body. A parse error is caught
                // below, so the caller still gets an exception.
                val responseData = Gson().fromJson<Any>(response.errorBody()?.string(), ResultType3().type)
                cont.resumeWithException(FlashErrorResponse(responseData))
            } catch (e: Throwable) {
                cont.resumeWithException(e)
            }
        }
    }

}
