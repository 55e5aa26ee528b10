/*
 * Suspends a Retrofit Call until its callback fires and folds the outcome into Result. A 2xx body
 * becomes Success. A non-2xx response is parsed into the reified error type F and thrown out of
 * the suspension as FlashErrorResponse, which becomes Fail. Other throwables from the request
 * become Error. awaitFlashResponse also offers the parsed error code to the app's configured
 * handlers and, when one accepts, sends a clone of the call once more; retryRequest does that
 * single cloned send on its own, without handlers.
 */
package com.velmebex.core.netx.coroutines

import com.velmebex.core.app.AppContext
import com.velmebex.core.net.ResponseData
import com.velmebex.core.netx.Result
import com.velmebex.core.netx.call.FlashErrorResponse
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Await 一个 Flash 网络请求，返回 [Result]
 */
suspend inline fun <T : Any, reified F : ResponseData<*>> Call<T>.awaitFlashResponse(): Result<T, F> {
    // Exceptions resumed into the continuation surface here, so the catch clauses below sort them:
    // FlashErrorResponse first, then I/O and any other throwable into Error.
    return try {
        // Each callback branch resumes the continuation exactly once, as suspendCoroutine
        // requires; enqueue runs the request asynchronously.
        val data = suspendCoroutine<T> { continuation ->
            enqueue(object : Callback<T> {
                override fun onFailure(call: Call<T>, throwable: Throwable) {
                    continuation.resumeWithException(throwable)
                }

                override fun onResponse(call: Call<T>, response: Response<T>) {
                    if (response.isSuccessful) {
                        val body = response.body()
                        // A successful status with no body is turned into an exception rather than
                        // a Success holding null, since T is non-null.
                        if (body != null) continuation.resume(body)
                        else continuation.resumeWithException(NullPointerException("Response body is null"))
                    } else {
                        try {
                            // With no error body the string is null, and Gson returns null for
                            // null input, so the resulting Fail carries null data.
                            val errorBaseBody = response.errorBody()?.string()
                            // TypeToken<F> captures the concrete error model only because the
                            // function is inline with reified F.
                            val errorData = Gson().fromJson<Any>(errorBaseBody, object : TypeToken<F>() {}.type)
                            continuation.resumeWithException(FlashErrorResponse(errorData))
                        } catch (throwable: Throwable) {
                            // Failures while reading or parsing the error body, such as malformed
                            // JSON, propagate unchanged and end up as Result.Error.
                            continuation.resumeWithException(throwable)
                        }
                    }
                }

            })
        }
        Result.Success(data)
    } catch (err: FlashErrorResponse) {
        val handlers = AppContext.appConfig().specifiedCodeHandlers()
        // With no handlers configured, a non-2xx response maps straight to Fail.
        if (handlers.isEmpty()){
            Result.Fail(err.data as? F)
        }else {
            // code stays null when the error data is not an F or has no code, so no handler with a
            // non-null handleCode can match.
            var code: Int? = null
            (err.data as? F)?.code?.let {
                code = it
            }
            // Only the first handler whose handleCode equals the parsed code is consulted; for
            // example, code 7 selects the first handler with handleCode 7 even if later ones also
            // match.
            handlers.firstOrNull { it.handleCode == code }
                .let {
                    // The handler gets the code, the error message and the original request; only
                    // an explicit true triggers the retry, anything else falls through to Fail
                    // below.
                    if (it != null && it.handle(code!!, (err.data as F).message, request()) == true) {
                        // Because let is inline, this return leaves awaitFlashResponse itself with
                        // the outcome of the retry.
                        return kotlin.runCatching {
                            // A Retrofit Call can run only once, so the retry sends a fresh clone
                            // of the same request.
                            val retryData = clone().run {
                                suspendCoroutine<T> { continuation ->
                                    enqueue(object : Callback<T> {
                                        override fun onFailure(call: Call<T>, throwable: Throwable) {
                                            continuation.resumeWithException(throwable)
                                        }

                                        override fun onResponse(call: Call<T>, response: Response<T>) {
                                            if (response.isSuccessful) {
                                                val body = response.body()
                                                if (body != null) continuation.resume(body)
                                                else continuation.resumeWithException(NullPointerException("Response body is null"))
                                            } else {
                                                try {
                                                    val errorBaseBody = response.errorBody()?.string()
                                                    val errorData = Gson().fromJson<Any>(errorBaseBody, object : TypeToken<F>() {}.type)
                                                    continuation.resumeWithException(FlashErrorResponse(errorData))
                                                } catch (throwable: Throwable) {
                                                    continuation.resumeWithException(throwable)
                                                }
                                            }
                                        }

                                    })
                                }
                            }
                            Result.Success(retryData)
                        }.getOrElse {
                            // A second error response maps directly to Fail without reaching the
                            // handlers again, so each call is retried at most once.
                            when (it) {
                                is FlashErrorResponse -> Result.Fail(it.data as? F)
                                is IOException -> Result.Error(it)
                                else -> Result.Error(it)
                            }
                        }
                    }
                }
            // Reached when no handler matches or the matching handler declines.
            Result.Fail(err.data as? F)
        }
    } catch (err: IOException) {
        Result.Error(err)
    } catch (err: Throwable) {
        Result.Error(err)
    }
}

/**
 * Sends a clone of this call once and maps the outcome the same way as the retry branch of
 * awaitFlashResponse; the receiver itself is never enqueued again.
 */
suspend inline fun <T : Any, reified F : ResponseData<*>> Call<T>.retryRequest(): Result<T, F> {
    return kotlin.runCatching {
        val retryData = clone().run {
            suspendCoroutine<T> { continuation ->
                enqueue(object : Callback<T> {
                    override fun onFailure(call: Call<T>, throwable: Throwable) {
                        continuation.resumeWithException(throwable)
                    }

                    override fun onResponse(call: Call<T>, response: Response<T>) {
                        if (response.isSuccessful) {
                            val body = response.body()
                            if (body != null) continuation.resume(body)
                            else continuation.resumeWithException(NullPointerException("Response body is null"))
                        } else {
                            try {
                                val errorBaseBody = response.errorBody()?.string()
                                val errorData = Gson().fromJson<Any>(errorBaseBody, object : TypeToken<F>() {}.type)
                                continuation.resumeWithException(FlashErrorResponse(errorData))
                            } catch (throwable: Throwable) {
                                continuation.resumeWithException(throwable)
                            }
                        }
                    }

                })
            }
        }
        Result.Success(retryData)
    }.getOrElse {
        when (it) {
            is FlashErrorResponse -> Result.Fail(it.data as? F)
            is IOException -> Result.Error(it)
            else -> Result.Error(it)
        }
    }
}
