/*
 * Lets a coroutine await a Retrofit call through its Callback. A transport error is resumed as the
 * raw throwable. A 2xx response resumes with its body. Any other status resumes exceptionally with
 * a FlashErrorResponse holding the decoded error payload.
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

class KitCallbackInlined4(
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
        // The error text is read once and parsed with the TypeToken type, because a plain class
        // cannot express ResponseData<Any>.
        val responseData = Gson().fromJson<ResponseData<Any>>(errorBody?.string(), KitCallbackInlined4Type().type)
        val error = FlashErrorResponse(responseData)
        cont.resumeWithException(error)
      } catch (e: Throwable) {
        cont.resumeWithException(e)
      }
    }
  }
}
