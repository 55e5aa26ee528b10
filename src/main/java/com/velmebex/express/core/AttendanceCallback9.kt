package com.velmebex.express.core

import com.velmebex.core.netx.call.FlashErrorResponse
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

// Resumes with the body on success, otherwise with a FlashErrorResponse parsed from the error body.
class AttendanceCallback9<T>(val cont: Continuation<T>): Callback<T> {

    /**
     * A transport failure with no HTTP response reaches the suspended caller unchanged.
     */
    override fun onFailure(call: Call<T>, throwable: Throwable) {
        cont.resumeWithException(throwable)
    }

    override fun onResponse(call: Call<T>, response: Response<T>) {
        if(response.isSuccessful){
            // A successful response must carry a body; a null body resumes with an exception.
            val body = response.body()
            if (body != null) cont.resume(body) else cont.resumeWithException(NullPointerException("Response body is null"))
        } else {
            try {
                // string() reads and closes the error body, so it is read once. Parse failures
                // fall to the catch below.
                val responseData = Gson().fromJson<T>(response.errorBody()?.string(), object : TypeToken<T>(){}.type)
                val flashErrorResponse = FlashErrorResponse(responseData)
                cont.resumeWithException(flashErrorResponse)
            } catch (e: Throwable) {
                // The continuation is still resumed exactly once if decoding fails.
                cont.resumeWithException(e)
            }
        }
    }

}
