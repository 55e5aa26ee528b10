/*
 * Turns Retrofit calls into suspending results and adds chainable handlers for those results. Each
 * of the three call converters enqueues the call inside suspendCoroutine, resumes with the body on
 * a successful HTTP status, and otherwise parses the error body with Gson and throws it wrapped in
 * FlashErrorResponse. It then catches that exception and asks the app-configured code handlers
 * whether to retry once on a cloned call. getResult and toResult also treat a successful body as
 * UpdateResult.Success only when its code is 1. The onError, onFail, onSuccess, onResponse and
 * toastDefault extensions return their receiver, so they can be chained after a converter.
 */
package com.velmebex.express.update

import android.widget.Toast
import com.velmebex.core.app.AppContext
import com.velmebex.core.app.ExpressApplication
import com.velmebex.core.net.ResponseData
import com.velmebex.core.netx.Result
import com.velmebex.core.netx.call.FlashErrorResponse
import com.velmebex.express.update.result.UpdateResult
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.IOException
import java.net.ConnectException
import java.net.SocketException
import java.net.UnknownHostException
import java.util.concurrent.TimeoutException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * Unlike getResult and toResult, this returns the raw Result and never inspects the body's code,
 * so an HTTP-successful body is always Success. Both type parameters are reified because the
 * inline body builds TypeToken<F> for Gson.
 */
suspend inline fun <reified T : ResponseData<*>, reified F : ResponseData<*>> Call<T>.failedResult(): Result<T, F> {
    return try {
        // suspendCoroutine bridges Retrofit's callback to the coroutine. Anything passed to
        // resumeWithException is thrown here, which is how the catch clauses below receive HTTP
        // errors and transport failures alike.
        Result.Success(suspendCoroutine { continuation ->
            enqueue(object : Callback<T> {
                override fun onFailure(call: Call<T>, t: Throwable) {
                    continuation.resumeWithException(t)
                }

                override fun onResponse(call: Call<T>, response: Response<T>) {
                    if (response.isSuccessful) {
                        continuation.resume(response.body()!!)
                    } else {
                        try {
                            val gson = Gson()
                            // errorBody can be null, and Gson returns null for a null string, so
                            // errorData may be null and later yield Result.Fail(null). Malformed
                            // JSON makes Gson throw, and the catch below resumes with that
                            // exception, which ends as Result.Error.
                            val errorData = gson.fromJson<F>(response.errorBody()?.string(), object : TypeToken<F>() {}.type)
                            continuation.resumeWithException(FlashErrorResponse(errorData))
                        } catch (ex: Throwable) {
                            continuation.resumeWithException(ex)
                        }
                    }
                }

            })
        })
    } catch (e: FlashErrorResponse) {
        // With no handlers configured, every HTTP error goes straight to Fail without a retry.
        val specifiedNetHandler = AppContext.appConfig().specifiedCodeHandlers()
        if (specifiedNetHandler.isEmpty()) {
            Result.Fail(e.data as? F)
        } else {
            // A missing or non-F error payload gives a null code, which skips the handler lookup
            // and falls through to Fail.
            val code = (e.data as? F)?.code
            val codeHandler = code?.let { c ->
                specifiedNetHandler.find {
                    // find returns the first handler whose handleCode matches, so when several
                    // share a code, only the earliest one in the list is consulted.
                    it.handleCode == c
                }
            }
            // A registered handler may resolve the error code; if it does, the call is retried once
            if (code != null && codeHandler?.handle(code, (e.data as? ResponseData<*>)?.message, this.request()) == true) {
                try {
                    // A Retrofit Call can be executed only once, so the retry runs on a clone that
                    // carries the same request.
                    val call2 = clone()
                    Result.Success(suspendCoroutine { continuation ->
                        call2.enqueue(object : Callback<T> {
                            override fun onFailure(call: Call<T>, t: Throwable) {
                                continuation.resumeWithException(t)
                            }

                            override fun onResponse(call: Call<T>, response: Response<T>) {
                                if (response.isSuccessful) {
                                    continuation.resume(response.body()!!)
                                } else {
                                    try {
                                        val gson = Gson()
                                        val errorData = gson.fromJson<F>(response.errorBody()?.string(), object : TypeToken<F>() {}.type)
                                        continuation.resumeWithException(FlashErrorResponse(errorData))
                                    } catch (ex: Throwable) {
                                        continuation.resumeWithException(ex)
                                    }
                                }
                            }
                        })
                    })
                } catch (ex: FlashErrorResponse) {
                    // Errors from the retry are not offered to the handlers again, which limits
                    // the retry to one.
                    Result.Fail(ex.data as F)
                } catch (ex: IOException) {
                    Result.Error(ex)
                } catch (ex: Throwable) {
                    Result.Error(ex)
                }
            } else {
                Result.Fail(e.data as? F)
            }
        }
    } catch (e: IOException) {
        // Transport failures reported through onFailure, such as connection or timeout errors,
        // arrive here as IOException and become Result.Error. Every other throwable is mapped the
        // same way.
        Result.Error(e)
    } catch (e: Throwable) {
        Result.Error(e)
    }
}

/**
 * With only one type parameter, the error body is parsed as ResponseData<Any?> instead of a
 * caller-chosen type and later cast to T for UpdateResult.Fail.
 */
suspend inline fun <reified T : ResponseData<*>> Call<T>.getResult(): UpdateResult<T> {
    val result = try {
        Result.Success(suspendCoroutine<T> { continuation ->
            enqueue(object : Callback<T> {
                override fun onFailure(call: Call<T>, t: Throwable) {
                    continuation.resumeWithException(t)
                }

                override fun onResponse(call: Call<T>, response: Response<T>) {
                    if (response.isSuccessful) {
                        continuation.resume(response.body()!!)
                    } else {
                        try {
                            val gson = Gson()
                            // Parsing into the generic ResponseData<Any?> still exposes code and
                            // message for the handler lookup below.
                            val errorData = gson.fromJson<ResponseData<Any?>>(response.errorBody()?.string(), object : TypeToken<ResponseData<Any?>>() {}.type)
                            continuation.resumeWithException(FlashErrorResponse(errorData))
                        } catch (ex: Throwable) {
                            continuation.resumeWithException(ex)
                        }
                    }
                }

            })
        })
    } catch (e: FlashErrorResponse) {
        val specifiedNetHandler = AppContext.appConfig().specifiedCodeHandlers()
        if (specifiedNetHandler.isEmpty()) {
            Result.Fail(e.data as? ResponseData<Any?>)
        } else {
            val code = (e.data as? ResponseData<Any?>)?.code
            val codeHandler = code?.let { c ->
                specifiedNetHandler.find {
                    it.handleCode == c
                }
            }
            // A registered handler may resolve the error code; if it does, the call is retried once
            if (code != null && codeHandler?.handle(code, (e.data as? ResponseData<*>)?.message, this.request()) == true) {
                try {
                    val call2 = clone()
                    Result.Success(suspendCoroutine<T> { continuation ->
                        call2.enqueue(object : Callback<T> {
                            override fun onFailure(call: Call<T>, t: Throwable) {
                                continuation.resumeWithException(t)
                            }

                            override fun onResponse(call: Call<T>, response: Response<T>) {
                                if (response.isSuccessful) {
                                    continuation.resume(response.body()!!)
                                } else {
                                    try {
                                        val gson = Gson()
                                        val errorData = gson.fromJson<ResponseData<Any?>>(response.errorBody()?.string(), object : TypeToken<ResponseData<Any?>>() {}.type)
                                        continuation.resumeWithException(FlashErrorResponse(errorData))
                                    } catch (ex: Throwable) {
                                        continuation.resumeWithException(ex)
                                    }
                                }
                            }
                        })
                    })
                } catch (ex: FlashErrorResponse) {
                    Result.Fail(ex.data as? ResponseData<Any?>)
                } catch (ex: IOException) {
                    Result.Error(ex)
                } catch (ex: Throwable) {
                    Result.Error(ex)
                }
            } else {
                Result.Fail(e.data as? ResponseData<Any?>)
            }
        }
    } catch (e: IOException) {
        Result.Error(e)
    } catch (e: Throwable) {
        Result.Error(e)
    }
    // A successful transport result is split by the body's own code. For example, HTTP 200 with a
    // body code of 1 becomes UpdateResult.Success, while HTTP 200 with a code of 0 becomes
    // UpdateResult.Fail carrying that same body. An HTTP error payload is cast to T and wrapped in
    // Fail.
    return when (result) {
        is Result.Success -> {
            val data = result.data
            if (data.code == 1) {
                UpdateResult.Success(data)
            } else {
                UpdateResult.Fail(data)
            }
        }
        is Result.Fail -> UpdateResult.Fail(result.data as T)
        is Result.Error -> UpdateResult.Error(result.exception)
    }
}

/**
 * Behaves like getResult, except that the error body is parsed as the reified F. That F payload is
 * then cast to T when it is wrapped in UpdateResult.Fail.
 */
suspend inline fun <reified T : ResponseData<*>, reified F : ResponseData<*>> Call<T>.toResult(): UpdateResult<T> {
    val result = try {
        Result.Success(suspendCoroutine<T> { continuation ->
            enqueue(object : Callback<T> {
                override fun onFailure(call: Call<T>, t: Throwable) {
                    continuation.resumeWithException(t)
                }

                override fun onResponse(call: Call<T>, response: Response<T>) {
                    if (response.isSuccessful) {
                        continuation.resume(response.body()!!)
                    } else {
                        try {
                            val gson = Gson()
                            val errorData = gson.fromJson<F>(response.errorBody()?.string(), object : TypeToken<F>() {}.type)
                            continuation.resumeWithException(FlashErrorResponse(errorData))
                        } catch (ex: Throwable) {
                            continuation.resumeWithException(ex)
                        }
                    }
                }

            })
        })
    } catch (e: FlashErrorResponse) {
        val specifiedNetHandler = AppContext.appConfig().specifiedCodeHandlers()
        if (specifiedNetHandler.isEmpty()) {
            Result.Fail(e.data as? F)
        } else {
            // The code comes from the F-typed error payload. If the payload is null, the handler
            // step is skipped and the error ends in Fail.
            val code = (e.data as? F)?.code
            val codeHandler = code?.let { c ->
                specifiedNetHandler.find {
                    it.handleCode == c
                }
            }
            // A registered handler may resolve the error code; if it does, the call is retried once
            if (code != null && codeHandler?.handle(code, (e.data as? ResponseData<*>)?.message, this.request()) == true) {
                try {
                    val call2 = clone()
                    Result.Success(suspendCoroutine<T> { continuation ->
                        call2.enqueue(object : Callback<T> {
                            override fun onFailure(call: Call<T>, t: Throwable) {
                                continuation.resumeWithException(t)
                            }

                            override fun onResponse(call: Call<T>, response: Response<T>) {
                                if (response.isSuccessful) {
                                    continuation.resume(response.body()!!)
                                } else {
                                    try {
                                        val gson = Gson()
                                        val errorData = gson.fromJson<F>(response.errorBody()?.string(), object : TypeToken<F>() {}.type)
                                        continuation.resumeWithException(FlashErrorResponse(errorData))
                                    } catch (ex: Throwable) {
                                        continuation.resumeWithException(ex)
                                    }
                                }
                            }
                        })
                    })
                } catch (ex: FlashErrorResponse) {
                    Result.Fail(ex.data as F)
                } catch (ex: IOException) {
                    Result.Error(ex)
                } catch (ex: Throwable) {
                    Result.Error(ex)
                }
            } else {
                Result.Fail(e.data as F)
            }
        }
    } catch (e: IOException) {
        Result.Error(e)
    } catch (e: Throwable) {
        Result.Error(e)
    }
    // The same mapping as getResult applies here: only a body code of 1 counts as Success, any
    // other code becomes Fail with the body, and transport errors stay as Error.
    return when (result) {
        is Result.Success -> {
            val data = result.data
            if (data.code == 1) {
                UpdateResult.Success(data)
            } else {
                UpdateResult.Fail(data)
            }
        }
        is Result.Fail -> UpdateResult.Fail(result.data as T)
        is Result.Error -> UpdateResult.Error(result.exception)
    }
}

/**
 * Acts only on UpdateResult.Error; Success and Fail pass through untouched. When toast is true,
 * the listed connectivity exceptions show the shared network-unreachable string, and other
 * exceptions show their own message. The action runs after any toast, whether or not toast is
 * enabled.
 */
inline fun <reified T : ResponseData<*>> UpdateResult<out T>.onError(
    toast: Boolean = true,
    noinline action: ((Throwable) -> Unit)? = null
): UpdateResult<T> {
    if (this is UpdateResult.Error) {
        if (toast) {
            when (exception) {
                is SocketException,
                is UnknownHostException,
                is ConnectException,
                is TimeoutException -> {
                    // The application context is taken from ExpressApplication, so the toast does
                    // not depend on an activity.
                    val context = ExpressApplication.instance().applicationContext
                    Toast.makeText(
                        context,
                        context.getString(R.string.network_is_unreachable),
                        Toast.LENGTH_SHORT
                    ).show()
                }
                else -> {
                    // An exception without a message produces no toast, but the action below still
                    // runs.
                    exception.message?.let {
                        Toast.makeText(
                            ExpressApplication.instance().applicationContext,
                            it,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        }
        action?.invoke(exception)
    }
    return this
}

/**
 * The action receives the Fail payload, which may be null when the error body was missing. Nothing
 * runs for Success or Error.
 */
inline fun <reified T : ResponseData<*>> UpdateResult<out T>.onFail(noinline action: ((T?) -> Unit)? = null): UpdateResult<T> {
    if (this is UpdateResult.Fail) {
        action?.invoke(data)
    }
    return this
}

/**
 * Runs for every outcome, so it suits cleanup such as hiding a progress indicator, whatever order
 * the calls are chained in.
 */
inline fun <reified T : ResponseData<*>> UpdateResult<out T>.onResponse(noinline action: (() -> Unit)? = null): UpdateResult<T> {
    action?.invoke()
    return this
}

/**
 * The action runs only for Success, that is, only when the body code was 1 in getResult or
 * toResult.
 */
inline fun <reified T : ResponseData<*>> UpdateResult<out T>.onSuccess(noinline action: ((T?) -> Unit)? = null): UpdateResult<T> {
    if (this is UpdateResult.Success) {
        action?.invoke(data)
    }
    return this
}

/**
 * Shows default toasts: the server message for Fail and a network or exception message for Error.
 * Success shows nothing. Each flag switches off one kind independently.
 */
inline fun <reified T : ResponseData<*>> UpdateResult<out T>.toastDefault(
    toastFail: Boolean = true,
    toastError: Boolean = true
): UpdateResult<T> {
    if (toastFail) {
        (this as? UpdateResult.Fail)?.data?.let {
            it.message?.let {
                Toast.makeText(
                    ExpressApplication.instance().applicationContext,
                    it,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }
    if (toastError) {
        // For a non-Error receiver, the safe cast gives null, so the when falls to else. There the
        // cast yields null again and no toast is shown.
        when ((this as? UpdateResult.Error)?.exception) {
            is SocketException,
            is UnknownHostException,
            is ConnectException,
            is TimeoutException -> {
                val context = ExpressApplication.instance().applicationContext
                Toast.makeText(
                    context,
                    context.getString(R.string.network_is_unreachable),
                    Toast.LENGTH_SHORT
                ).show()
            }
            else -> {
                (this as? UpdateResult.Error)?.exception?.message?.let {
                    Toast.makeText(
                        ExpressApplication.instance().applicationContext,
                        it,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }
    // The receiver is returned unchanged, so this can sit anywhere in a chain with the other
    // handlers.
    return this
}
