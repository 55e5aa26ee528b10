/*
 * Turns a Retrofit Call into a suspending function that returns the response body. The call is
 * enqueued, and the coroutine resumes once: with the body on a successful response, with a
 * NullPointerException when that body is null, with a FlashErrorResponse holding the Gson-parsed
 * error body on other status codes, or with the transport failure's throwable.
 */
package com.velmebex.core.net.call

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.velmebex.core.net.BaseResponse
import com.velmebex.core.net.ErrorResponseData
import java.lang.reflect.Type
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * @Description: 网络请求处理
 */
suspend fun <T : Any> Call<T>.await(
    errorBodyType: Type = object : TypeToken<ErrorResponseData>() {}.type // 错误请求的时候 会返回 ErrorResponseData 格式
): T {
    return suspendCoroutine { continuation ->
        enqueue(object : Callback<T> {
            // 收到响应
            override fun onResponse(call: Call<T>, response: Response<T>) {
                // isSuccessful covers status codes 200 to 299, so a 204 with no body ends in the
                // NullPointerException branch.
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body != null) continuation.resume(body)
                    else continuation.resumeWithException(NullPointerException("Response body is null"))
                } else {
                    kotlin.runCatching {
                        val errorBean = Gson().fromJson<BaseResponse>(
                            response.errorBody()?.string(),
                            errorBodyType
                        )
                        val throwable = FlashErrorResponse(
                            errorBean
                        )

                        continuation.resumeWithException(throwable)
                    }.onFailure {
                        continuation.resumeWithException(it)
                    }

                }
            }

            // 失败
            override fun onFailure(call: Call<T>, t: Throwable) {
                continuation.resumeWithException(t)
            }
        })
    }
}
