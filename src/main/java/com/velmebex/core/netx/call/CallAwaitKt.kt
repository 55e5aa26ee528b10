/*
 * Suspends the calling coroutine until a Retrofit call finishes, then returns its body or throws.
 * Unlike the fixed callback classes, each call chooses its own error-body type F. A successful
 * response with a null body is raised as a NullPointerException.
 */
package com.velmebex.core.netx.call

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * Callers supply both type arguments, for example call.await<User, ApiError>(). F must be reified
 * because the anonymous TypeToken below captures it, and inlining makes F concrete at each call
 * site.
 */
suspend inline fun <T, reified F> Call<T>.await(): T {
    return suspendCoroutine { continuation ->
        enqueue(object : Callback<T> {
            override fun onFailure(call: Call<T>, throwable: Throwable) {
                continuation.resumeWithException(throwable)
            }

            override fun onResponse(call: Call<T>, response: Response<T>) {
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body != null) continuation.resume(body)
                    else continuation.resumeWithException(NullPointerException("Response body is null"))
                }
                else {
                    try {
                        val gson = Gson()
                        // As in the callback classes, let also runs when the error body is absent.
                        val data =
                            response.errorBody()?.string()
                                .let {
                                    // 请求错误数据解析
                                    gson.fromJson<F>(
                                        it,
                                        object : TypeToken<F>() {}.type
                                    )
                                }
                        continuation.resumeWithException(FlashErrorResponse(data))
                    } catch (e: Throwable) {
                        continuation.resumeWithException(e)
                    }
                }
            }

        })
    }
}
