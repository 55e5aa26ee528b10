/*
 * Completes a suspended call from Retrofit's asynchronous callbacks. Network errors resume the
 * continuation exceptionally as they are. A successful status resumes with the body. Any other
 * status has its error JSON decoded into ResponseData and wrapped in a FlashErrorResponse.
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

class KitCallbackInlined1(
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
        // errorBody may be null, so the safe call can hand Gson a null string; the TypeToken gives
        // the full generic target type.
        val responseData = Gson().fromJson<ResponseData<Any>>(errorBody?.string(), KitCallbackInlined1Type().type)
        val error = FlashErrorResponse(responseData)
        cont.resumeWithException(error)
      } catch (e: Throwable) {
        cont.resumeWithException(e)
      }
    }
  }
}
