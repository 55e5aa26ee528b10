/*
 * Adapts Retrofit's callback style to a suspended coroutine. onFailure resumes with the transport
 * throwable. onResponse checks isSuccessful: success resumes with the body, and failure parses the
 * error body into ResponseData and resumes with it wrapped in FlashErrorResponse.
 */
package com.velmebex.express.core.result

import com.velmebex.core.net.ResponseData
import com.velmebex.core.netx.call.FlashErrorResponse
import com.google.gson.Gson
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class KitCallbackInlined3(
  private val cont: Continuation<Any>
) : Callback<Any> {

  override fun onFailure(call: Call<Any>, throwable: Throwable) {
    cont.resumeWithException(throwable)
  }

  @Suppress("UNCHECKED_CAST")
  override fun onResponse(call: Call<Any>, response: Response<Any>) {
    if (response.isSuccessful) {
      cont.resume(response.body()!!)
    } else {
      try {
        val errorBody = response.errorBody()
        // The type from KitCallbackInlined3Type tells Gson the generic target, which erasure would
        // otherwise hide.
        val responseData = Gson().fromJson<ResponseData<Any>>(errorBody?.string(), KitCallbackInlined3Type().type)
        val error = FlashErrorResponse(responseData)
        cont.resumeWithException(error)
      } catch (e: Throwable) {
        cont.resumeWithException(e)
      }
    }
  }
}
