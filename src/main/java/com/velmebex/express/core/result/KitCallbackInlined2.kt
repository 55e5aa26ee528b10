/*
 * Resumes a coroutine from a Retrofit Callback. Failures in onFailure arrive as the raw throwable.
 * In onResponse, 2xx statuses yield the body, and other statuses become a FlashErrorResponse
 * decoded from the server's error JSON.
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

class KitCallbackInlined2(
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
        // string() consumes the error stream, so the body is read exactly once here before Gson
        // maps it to ResponseData.
        val responseData = Gson().fromJson<ResponseData<Any>>(errorBody?.string(), KitCallbackInlined2Type().type)
        val error = FlashErrorResponse(responseData)
        cont.resumeWithException(error)
      } catch (e: Throwable) {
        cont.resumeWithException(e)
      }
    }
  }
}
