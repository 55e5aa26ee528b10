/*
 * Turns a Retrofit callback into the result of a suspended coroutine. A transport failure or a
 * non-2xx status resumes the continuation with an exception. A successful response resumes it with
 * the body.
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

class KitCallback8(
  private val cont: Continuation<Any>
) : Callback<Any> {

  override fun onFailure(call: Call<Any>, throwable: Throwable) {
    cont.resumeWithException(throwable)
  }

  override fun onResponse(call: Call<Any>, response: Response<Any>) {
    if (response.isSuccessful) {
      cont.resume(response.body()!!)
    } else {
      try {
        val errorBody = response.errorBody()
        // The error body is read once as text and parsed into ResponseData using the TypeToken
        // type.
        val responseData = Gson().fromJson<ResponseData<Any>>(errorBody?.string(), KitCallback8Type().type)
        val error = FlashErrorResponse(responseData)
        cont.resumeWithException(error)
      } catch (e: Throwable) {
        cont.resumeWithException(e)
      }
    }
  }
}
