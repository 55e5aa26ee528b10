/*
 * Extension functions turn a Retrofit call into an AttResult and let callers chain handlers and
 * toasts onto it. toAttFailResult suspends on the enqueued call and parses a non-2xx error body
 * with Gson into F. It then asks the configured code handlers about that error and may send the
 * request once more. toResult maps that netx Result into AttResult, counting a body code of 1 as
 * success. The onX functions and toastDefault return their receiver, so they chain after
 * toAttResult or toResult.
 */
package com.velmebex.express.core

import android.widget.Toast
import com.velmebex.backyard.attendance.R
import com.velmebex.core.app.AppContext
import com.velmebex.core.app.ExpressApplication
import com.velmebex.core.net.ResponseData
import com.velmebex.core.netx.Result
import com.velmebex.core.netx.call.FlashErrorResponse
import com.velmebex.express.core.data.AttResult
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.IOException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeoutException
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * Acts only on Error. Network-type exceptions show the fixed unreachable-network string, and other
 * exceptions toast their message. A null message shows nothing. The handler runs even when
 * defaultToast is false.
 */
fun <T : ResponseData<*>> AttResult<out T>.onError(
    defaultToast: Boolean = true,
    handler: ((Throwable) -> Unit)? = null
): AttResult<T> = apply {
    if (this is AttResult.Error) {
        if (defaultToast) {
            if (exception is SocketException || exception is UnknownHostException || exception is ConnectException || exception is TimeoutException || exception is SocketTimeoutException) {
                ExpressApplication.instance().applicationContext.apply {
                    Toast.makeText(this,
                        getString(R.string.network_is_unreachable), Toast.LENGTH_SHORT)
                        .show()
                }
            } else {
                exception.message?.let {
                    ExpressApplication.instance().applicationContext.apply {
                        Toast.makeText(this, it, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
        handler?.invoke(exception)
    }
}

/**
 * Runs the handler only for Fail, passing the failed body cast to T.
 */
fun <T : ResponseData<*>> AttResult<out T>.onFail(handler: ((T) -> Unit)? = null): AttResult<T> {
    if (this is AttResult.Fail) {
        handler?.invoke(data as T)
    }
    return this
}

/**
 * Runs the action for every outcome, so it suits cleanup work such as hiding a loader.
 */
fun <T : ResponseData<*>> AttResult<out T>.onResponse(action: (() -> Unit)? = null): AttResult<T> {
    action?.invoke()
    return this
}

/**
 * Runs the handler only for Success, which toResult builds only when the body code is 1.
 */
fun <T : ResponseData<*>> AttResult<out T>.onSuccess(handler: ((T) -> Unit)? = null): AttResult<T> {
    if (this is AttResult.Success) {
        handler?.invoke(data)
    }
    return this
}

/**
 * F is reified so that the anonymous TypeToken below keeps the real error-body type for Gson.
 */
suspend inline fun <T : ResponseData<*>, reified F : ResponseData<*>> retrofit2.Call<T>.toAttFailResult():
        Result<T, F> {
    return try {
        // suspendCoroutine bridges Retrofit's callback onto the caller's coroutine. Each callback
        // path resumes it exactly once.
        val response = suspendCoroutine<T> { continuation ->
            enqueue(object : Callback<T> {
                override fun onFailure(call: Call<T>, throwable: Throwable) {
                    continuation.resumeWithException(throwable)
                }

                override fun onResponse(call: Call<T>, response: Response<T>) {
                    if (response.isSuccessful) {
                        // A 2xx response with a null body makes the !! throw inside runCatching.
                        // That failure resumes as an exception and ends up as Result.Error.
                        continuation.resumeWith(runCatching { response.body()!! })
                    } else {
                        try {
                            // Gson returns null for a null string, so a missing error body yields
                            // FlashErrorResponse(null). A malformed body throws and is resumed as
                            // a plain exception.
                            val errorData = Gson().fromJson<F>(
                                response.errorBody()?.string(),
                                object : TypeToken<F>() {}.type
                            )
                            continuation.resumeWithException(FlashErrorResponse(errorData))
                        } catch (error: Throwable) {
                            continuation.resumeWithException(error)
                        }
                    }
                }
            })
        }
        com.velmebex.core.netx.Result.Success(response)
    } catch (errorResponse: FlashErrorResponse) {
        val configedHanders = AppContext.appConfig().specifiedCodeHandlers()
        val errorData = errorResponse.data as? F
        // With no handlers configured, the parsed error body is returned directly as Fail.
        if (configedHanders.isEmpty()) {
            com.velmebex.core.netx.Result.Fail(errorData)
        } else {
            // The code stays null when the error body is null or not an F. That skips the handler
            // lookup and leaves needError true.
            val code = errorData?.code?.toInt()
            var needError = true
            // The first handler whose handleCode equals the code is used, so later handlers with
            // the same code are ignored.
            val handler = code?.let {
                configedHanders.find { handler ->
                    handler.handleCode == code
                }
            }
            if (null != code && null != handler) {
                // Only a return value of exactly true clears needError. False or null still
                // produce Fail.
                needError = handler.handle(code, (errorResponse.data as ResponseData<*>).message, request()) != true
            }

            if (needError) {
                Result.Fail(errorData)
            } else {
                // the handler dealt with the error code, so the request is sent once more
                try {
                    // The call is cloned because a Retrofit Call instance can be enqueued only
                    // once.
                    val retryCall = clone()
                    // The retry's outcome bypasses the code handlers, so at most one extra request
                    // is made per call.
                    val response = suspendCoroutine<T> { continuation ->
                        retryCall.enqueue(object : Callback<T> {
                            override fun onFailure(call: Call<T>, throwable: Throwable) {
                                continuation.resumeWithException(throwable)
                            }

                            override fun onResponse(call: Call<T>, response: Response<T>) {
                                if (response.isSuccessful) {
                                    continuation.resumeWith(runCatching { response.body()!! })
                                } else {
                                    try {
                                        val retryErrorData = Gson().fromJson<F>(
                                            response.errorBody()?.string(),
                                            object : TypeToken<F>() {}.type
                                        )
                                        continuation.resumeWithException(FlashErrorResponse(retryErrorData))
                                    } catch (error: Throwable) {
                                        continuation.resumeWithException(error)
                                    }
                                }
                            }
                        })
                    }
                    com.velmebex.core.netx.Result.Success(response)
                } catch (errorResponse: FlashErrorResponse) {
                    com.velmebex.core.netx.Result.Fail(errorResponse.data as? F)
                } catch (ioError: IOException) {
                    com.velmebex.core.netx.Result.Error(ioError)
                } catch (error: Throwable) {
                    com.velmebex.core.netx.Result.Error(error)
                }
            }
        }
    } catch (ioError: IOException) {
        // IO failures, such as no connection or a timeout, become Error, and so does any other
        // throwable.
        com.velmebex.core.netx.Result.Error(ioError)
    } catch (error: Throwable) {
        com.velmebex.core.netx.Result.Error(error)
    }
}

/**
 * Success means the HTTP exchange succeeded. The body's own code then decides the outcome. For
 * example, HTTP 200 with code 1 gives AttResult.Success, and HTTP 200 with code 0 gives
 * AttResult.Fail carrying that body.
 */
suspend inline fun <T : ResponseData<*>, reified F : ResponseData<*>> retrofit2.Call<T>.toResult(): AttResult<T> {
    return when (val attFailResult = toAttFailResult<T, F>()) {
        is com.velmebex.core.netx.Result.Success -> {
            if (attFailResult.data.code == 1)
                AttResult.Success(
                    attFailResult.data
                )
            else AttResult.Fail(attFailResult.data)
        }
        is com.velmebex.core.netx.Result.Fail -> {
            // The Fail data is null when the error body was empty, so callers of onFail and
            // toastDefault may receive no body.
            AttResult.Fail(attFailResult.data as? T)
        }
        is com.velmebex.core.netx.Result.Error -> {
            AttResult.Error(attFailResult.exception)
        }
    }
}

suspend inline fun <T : ResponseData<*>> retrofit2.Call<T>.toAttResult(): AttResult<T> {
    // Error bodies are parsed as a generic ResponseData<Any?>, which keeps their code and message
    // for the handlers and toasts.
    return toResult<T, ResponseData<Any?>>()
}

fun <T : ResponseData<*>> AttResult<out T>.toastDefault(
    isFailToast: Boolean = true,
    isErrorToast: Boolean = true
): AttResult<T> {
    // A Fail toast needs a non-null message in the body. Otherwise nothing is shown.
    if (isFailToast && (this is AttResult.Fail)) {
        data?.message?.let {
            val applicationContext = ExpressApplication.instance().applicationContext
            Toast.makeText(applicationContext, it, Toast.LENGTH_SHORT).show()
        }
    }
    if (isErrorToast && (this is AttResult.Error)) {
        val throwable = exception
        // These are the same five exception types that onError treats as a lost network.
        if (throwable is SocketException || throwable is UnknownHostException || throwable is ConnectException || throwable is TimeoutException || throwable is SocketTimeoutException) {
            //没有网络
            val applicationContext = ExpressApplication.instance().applicationContext
            Toast.makeText(
                    applicationContext,
                    applicationContext.getString(R.string.network_is_unreachable),
                    Toast.LENGTH_SHORT
            ).show()
        } else {
            throwable.message?.let {
                val applicationContext = ExpressApplication.instance().applicationContext
                Toast.makeText(applicationContext, it, Toast.LENGTH_SHORT).show()
            }
        }
    }
    return this
}
