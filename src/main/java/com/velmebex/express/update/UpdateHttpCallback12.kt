/*
 * Connects a Retrofit callback to a suspended coroutine, resuming the held continuation once from
 * onFailure or onResponse. A 2xx response resumes with its body, which may be null. Any other code
 * resumes with a FlashErrorResponse built from the error body, parsed as untyped JSON through
 * UpdateHttpAnyToken12.
 */
package com.velmebex.express.update

import com.velmebex.core.netx.call.FlashErrorResponse
import com.google.gson.Gson
import java.lang.reflect.Type
import kotlin.coroutines.Continuation
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The star-projected continuation is cast to Continuation<Any?> before every resume, and that cast
 * is unchecked.
 */
class UpdateHttpCallback12(private val cont: Continuation<*>) : Callback<Any?> {

    @Suppress("UNCHECKED_CAST")
    override fun onFailure(call: Call<Any?>, throwable: Throwable) {
        (cont as Continuation<Any?>).resumeWith(Result.failure(throwable))
    }

    @Suppress("UNCHECKED_CAST")
    override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
        // Only codes 200 to 299 land here, and a null body still resumes as success.
        if (response.isSuccessful) {
            (cont as Continuation<Any?>).resumeWith(Result.success(response.body()))
        } else {
            try {
                val gson = Gson()
                val errorBody = response.errorBody()?.string()
                // With an Any token, Gson yields maps, lists, strings, doubles or booleans, so the
                // error has no fixed shape; a null error body yields a null error.
                val type: Type = UpdateHttpAnyToken12().type
                // Unsuccessful response: parse the error body and fail with it
                val error: Any? = gson.fromJson(errorBody, type)
                val errorResponse = FlashErrorResponse(error)
                (cont as Continuation<Any?>).resumeWith(Result.failure(errorResponse))
            } catch (throwable: Throwable) {
                (cont as Continuation<Any?>).resumeWith(Result.failure(throwable))
            }
        }
    }
}
