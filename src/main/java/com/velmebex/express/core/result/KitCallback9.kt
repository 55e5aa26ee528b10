/*
 * Connects a Retrofit Callback to a coroutine Continuation. onFailure passes the transport
 * throwable straight through. onResponse resumes with the body on a 2xx status; otherwise it
 * resumes with a FlashErrorResponse built from the parsed error body.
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

class KitCallback9(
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
        // The body is consumed by string(), so it can be read only this once; Gson needs
        // KitCallback9Type to keep the generic argument.
        val responseData = Gson().fromJson<ResponseData<Any>>(errorBody?.string(), KitCallback9Type().type)
        val error = FlashErrorResponse(responseData)
        cont.resumeWithException(error)
      } catch (e: Throwable) {
        cont.resumeWithException(e)
      }
    }
  }
}
