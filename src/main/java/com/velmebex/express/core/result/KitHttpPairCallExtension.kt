/*
 * Turns a Retrofit call into a three-way Result and adds helpers that react to each case.
 * toPairResult suspends on an enqueued call. A non-2xx reply is parsed with Gson into F and raised
 * as FlashErrorResponse, which becomes Fail. Before that, a configured code handler may approve
 * one retry on a cloned call. Transport and parse exceptions become Error, and a Success is
 * unwrapped from ResponseData<T> to T. onSuccess, onFail, onError and onResponse use apply and
 * return their receiver, so they can be chained, while pairToastDefault rebuilds the same case
 * after showing toasts.
 */
package com.velmebex.express.core.result

import android.widget.Toast
import com.velmebex.core.app.AppContext
import com.velmebex.core.app.ExpressApplication
import com.velmebex.core.net.ResponseData
import com.velmebex.core.netx.Result
import com.velmebex.core.netx.call.FlashErrorResponse
import com.velmebex.e.R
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
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * Socket, timeout, unknown-host and connect exceptions show the localized unreachable-network
 * string, and any other exception shows its own message. If that message is null, no toast
 * appears.
 */
inline fun <T, F> Result<T, F>.onError(toast: Boolean = true, noinline callback: ((Throwable) -> Unit)? = null) = apply {
    if (this is Result.Error) {
        if (toast) {
            when (exception) {
                is SocketException, is SocketTimeoutException, is UnknownHostException, is ConnectException, is TimeoutException -> {
                    ExpressApplication.instance().applicationContext.let { context ->
                        Toast.makeText(context, context.getString(R.string.network_is_unreachable, 1), Toast.LENGTH_LONG).show()
                    }
                }
                else -> exception.message?.let {
                    Toast.makeText(ExpressApplication.instance().applicationContext, it, Toast.LENGTH_LONG).show()
                }
            }
        }
        // The callback runs after the toast step and also runs when toast is false.
        callback?.invoke(exception)
    }
}

inline fun <T, F> Result<T, F>.onFail(noinline callback: ((F) -> Unit)? = null) = apply {
    if (this is Result.Fail) {
        // This cast to F is unchecked, so a payload of another type fails only when the callback
        // uses it.
        callback?.invoke(data as F)
    }
}

/**
 * This callback runs for every state (Success, Fail or Error), so it suits work that must happen
 * whatever the outcome.
 */
inline fun <T, F> Result<T, F>.onResponse(noinline callback: (() -> Unit)? = null) = apply {
    callback?.invoke()
}

inline fun <T, F> Result<T, F>.onSuccess(noinline callback: ((T) -> Unit)? = null) = apply {
    if (this is Result.Success) {
        callback?.invoke(data)
    }
}

/**
 * The method returns a new Result of the same case with the same payload. Its only effect is the
 * optional toasts.
 */
fun <T, F : ResponseData<*>> Result<T, F>.pairToastDefault(toastFail: Boolean = true, toastError: Boolean = true): Result<T, F> {
    return when (this) {
        is Result.Success -> Result.Success(data)
        is Result.Fail -> {
            if (toastFail) {
                // The Fail toast shows the message field of the ResponseData carried as F.
                Toast.makeText(ExpressApplication.instance().applicationContext, (data as ResponseData<*>).message, Toast.LENGTH_LONG).show()
            }
            Result.Fail(data)
        }
        is Result.Error -> {
            if (toastError) {
                when (exception) {
                    is SocketException, is SocketTimeoutException, is UnknownHostException, is ConnectException, is TimeoutException -> {
                        ExpressApplication.instance().applicationContext.let { context ->
                            Toast.makeText(context, context.getString(R.string.network_is_unreachable, 1), Toast.LENGTH_LONG).show()
                        }
                    }
                    else -> exception.message?.let {
                        Toast.makeText(ExpressApplication.instance().applicationContext, it, Toast.LENGTH_LONG).show()
                    }
                }
            }
            Result.Error(exception)
        }
    }
}

/**
 * Extension function for Call<ResponseData<T>> that suspends the call and converts a FlashErrorResponse into Result.Fail.
 */
suspend inline fun <T, reified F : ResponseData<*>> Call<ResponseData<T>>.toPairResult(): Result<T, F> {
    return try {
        // suspendCoroutine bridges Retrofit's callback API, and the coroutine resumes from
        // whichever callback fires first.
        val response = suspendCoroutine<ResponseData<T>> { continuation ->
            enqueue(object : Callback<ResponseData<T>> {
                override fun onFailure(call: Call<ResponseData<T>>, throwable: Throwable) {
                    continuation.resumeWithException(throwable)
                }

                override fun onResponse(call: Call<ResponseData<T>>, response: Response<ResponseData<T>>) {
                    if (response.isSuccessful) {
                        continuation.resume(response.body()!!)
                    } else {
                        // 非2xx响应：解析错误体后以 FlashErrorResponse 抛出
                        try {
                            // The reified F lets the TypeToken keep the real error type. A Gson
                            // parse exception goes to the catch below and reaches the caller as
                            // Error.
                            val errorData = Gson().fromJson<F>(response.errorBody()?.string(), object : TypeToken<F>() {}.type)
                            continuation.resumeWithException(FlashErrorResponse(errorData))
                        } catch (e: Throwable) {
                            continuation.resumeWithException(e)
                        }
                    }
                }
            })
        }
        Result.Success(response)
    } catch (response: FlashErrorResponse) {
        // 处理平台错误
        val handlerConfigList = AppContext.appConfig().specifiedCodeHandlers()
        // With no handlers configured, the failure is returned as-is. The safe cast can leave the
        // Fail payload null.
        if (handlerConfigList.isEmpty()) {
            Result.Fail(response.data as? F)
        } else {
            val errorData = response.data as? F
            // The first handler whose handleCode equals the error's code is chosen. For example,
            // with handlers for 401 and 403 and a response code of 403, the 403 handler is picked.
            val handleCode: Int? = errorData?.code
            val handler = handleCode?.let { hc ->
                handlerConfigList.firstOrNull { it.handleCode == hc }
            }
            // Only an explicit true from handle, which receives the code, message and original
            // request, leads to a retry. False or null falls through to Fail.
            if (handleCode != null && handler != null && handler.handle(handleCode, (response.data as ResponseData<*>).message, request()) == true) {
                // 表示可以重新处理请求
                try {
                    // clone() is needed because a Retrofit Call can be enqueued only once. The
                    // retry happens a single time, and its result is never passed to handlers
                    // again.
                    val newResponse = suspendCoroutine<ResponseData<T>> { continuation ->
                        clone().enqueue(object : Callback<ResponseData<T>> {
                            override fun onFailure(call: Call<ResponseData<T>>, throwable: Throwable) {
                                continuation.resumeWithException(throwable)
                            }

                            override fun onResponse(call: Call<ResponseData<T>>, response: Response<ResponseData<T>>) {
                                if (response.isSuccessful) {
                                    continuation.resume(response.body()!!)
                                } else {
                                    try {
                                        val errorData = Gson().fromJson<F>(response.errorBody()?.string(), object : TypeToken<F>() {}.type)
                                        continuation.resumeWithException(FlashErrorResponse(errorData))
                                    } catch (e: Throwable) {
                                        continuation.resumeWithException(e)
                                    }
                                }
                            }
                        })
                    }
                    Result.Success(newResponse)
                }
                catch (response2: FlashErrorResponse) {
                    // A second platform error is returned as Fail without consulting any handler.
                    Result.Fail(response2.data as F)
                }
                catch (e: IOException) {
                    Result.Error(e)
                } catch (e: Throwable) {
                    Result.Error(e)
                }
            } else {
                // This branch covers a null code, no matching handler, or a handler that declined.
                Result.Fail(response.data as F)
            }
        }
    } catch (e: IOException) {
        // 处理网络异常（网络问题、请求超时等）
        Result.Error(e)
    } catch (e: Throwable) {
        // 处理非平台错误
        Result.Error(e)
    }.let {
        // Success unwraps ResponseData<T> to its inner data. Fail and Error are rebuilt only so
        // the type becomes Result<T, F>.
        when (it) {
            is Result.Success -> Result.Success(it.data.data)
            is Result.Fail -> Result.Fail(it.data)
            is Result.Error -> Result.Error(it.exception)
        }
    }
}
