/*
 * Turns a Retrofit call into a KitResult (Success, Fail or Error) and offers chainable helpers
 * that react to each outcome and hand back a result for further chaining. toKitResult awaits the
 * call, maps a FlashErrorResponse to Fail and any other throwable to Error. When the app config
 * registers code handlers, a matching handler can ask for a single retry on a cloned call.
 * toastDefault and onError show Toasts through the application context, while onSuccess, onFail
 * and onResponse run caller callbacks in the order they are chained.
 */
package com.velmebex.express.core.result

import android.widget.Toast
import com.velmebex.core.app.AppContext
import com.velmebex.core.app.ExpressApplication
import com.velmebex.core.net.ResponseData
import com.velmebex.core.netx.Result
import com.velmebex.core.netx.call.FlashErrorResponse
import com.velmebex.core.netx.call.awaitFlashResponse
import com.velmebex.resources.R
import retrofit2.Call
import java.io.IOException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeoutException

/**
 * The outcome is first built as a netx Result and then mapped one-to-one onto KitResult, so both
 * paths share the same three cases.
 */
suspend inline fun <T> Call<T>.toKitResult(): KitResult<T> {
    val resp =
        try {
            Result.Success(awaitFlashResponse())
        } catch (e: FlashErrorResponse) {
            val specifiedCodeHandlers = AppContext.appConfig().specifiedCodeHandlers()
            if (specifiedCodeHandlers.isEmpty()) {
                Result.Fail(e.data as? ResponseData<Any?>)
            } else {
                // If the error body is not a ResponseData or has no code, code stays null, no
                // handler can match and the call ends as a plain Fail below.
                val code = (e.data as? ResponseData<*>)?.code?.toInt()
                val matchedHandler = code?.let {
                    // Only the first handler whose handleCode equals the code is used; later
                    // duplicates for the same code are never consulted.
                    specifiedCodeHandlers.firstOrNull { it.handleCode == code }
                }
                val finalCode = code
                val finalHandler = matchedHandler
                if (finalCode != null && finalHandler != null) {
                    // The handler registered for this business code decides whether the call is retried
                    val shouldRetry = finalHandler.handle(
                        finalCode,
                        (e.data as ResponseData<Any?>).message,
                        request()
                    )
                    // Comparing with true makes a null answer behave like false, so only an
                    // explicit true triggers the retry.
                    if (shouldRetry == true) {
                        val retryResp = try {
                            // A Retrofit Call can be executed only once, so the retry runs on a
                            // clone; the retry is never retried again, even if it fails with the
                            // same code.
                            Result.Success(clone().awaitFlashResponse())
                        } catch (e: FlashErrorResponse) {
                            Result.Fail(e.data as? ResponseData<Any?>)
                        } catch (e: IOException) {
                            Result.Error(e)
                        } catch (e: Throwable) {
                            Result.Error(e)
                        }
                        // This returns straight from toKitResult, so the first failure is dropped
                        // and only the retry's outcome reaches the caller.
                        return when (retryResp) {
                            is Result.Success -> KitResult.Success(retryResp.data)
                            is Result.Fail -> KitResult.Fail(retryResp.data) as KitResult<T>
                            is Result.Error -> KitResult.Error(retryResp.exception)
                        }
                    }
                }
                // Reached when no handler matched, the code was null, or the handler declined the
                // retry.
                Result.Fail(e.data as? ResponseData<Any?>)
            }
        } catch (e: IOException) {
            Result.Error(e)
        } catch (e: Throwable) {
            Result.Error(e)
        }
    return when (resp) {
        is Result.Success -> KitResult.Success(resp.data)
        is Result.Fail -> KitResult.Fail(resp.data) as KitResult<T>
        is Result.Error -> KitResult.Error(resp.exception)
    }
}

/**
 * Each branch builds a new KitResult of the same kind with the same payload, so later chain steps
 * see the same data.
 */
fun <T> KitResult<ResponseData<T>>.toastDefault(
    toastFail: Boolean = true,
    toastError: Boolean = true
): KitResult<ResponseData<T>> {
    return when (this) {
        is KitResult.Success -> KitResult.Success(data)
        is KitResult.Fail -> {
            if (toastFail) {
                // The toast shows the body's message; the cast fails if a Fail carries no
                // ResponseData.
                Toast.makeText(
                    ExpressApplication.instance().applicationContext,
                    (data as ResponseData<*>).message,
                    Toast.LENGTH_LONG
                ).show()
            }
            KitResult.Fail(this.data)
        }
        is KitResult.Error -> {
            if (toastError) {
                // Connection-level failures get the generic unreachable-network string, formatted
                // with the argument 1, instead of the raw exception text.
                if (exception is SocketException ||
                    exception is UnknownHostException ||
                    exception is ConnectException ||
                    exception is TimeoutException ||
                    exception is SocketTimeoutException
                ) {
                    Toast.makeText(
                        ExpressApplication.instance().applicationContext,
                        ExpressApplication.instance().applicationContext.getString(
                            R.string.network_is_unreachable,
                            1
                        ),
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    // If the exception has no message, no toast is shown at all.
                    exception.message?.let {
                        Toast.makeText(
                            ExpressApplication.instance().applicationContext,
                            it,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
            KitResult.Error(exception)
        }
    }
}

fun <T> KitResult<ResponseData<T>>.onSuccess(l: ((data: T) -> Unit)? = null): KitResult<ResponseData<T>> {
    // Only a business code of 1 counts as success; a Success whose body has code 0, for example,
    // skips the callback.
    if (this is KitResult.Success && this.data.code == 1) {
        l?.invoke(this.data.data)
    }
    return this
}

/**
 * Runs for every outcome, whichever case this is.
 */
fun <T> KitResult<T>.onResponse(l: (() -> Unit)? = null): KitResult<T> {
    l?.invoke()
    return this
}

fun <T> KitResult<T>.onError(
    preferToast: Boolean = true,
    l: ((throwable: Throwable) -> Unit)? = null
): KitResult<T> {
    // Toast rules match toastDefault; the callback still runs when preferToast is false.
    if (this is KitResult.Error) {
        if (preferToast) {
            if (exception is SocketException ||
                exception is UnknownHostException ||
                exception is ConnectException ||
                exception is TimeoutException ||
                exception is SocketTimeoutException
            ) {
                Toast.makeText(
                    ExpressApplication.instance().applicationContext,
                    ExpressApplication.instance().applicationContext.getString(
                        R.string.network_is_unreachable,
                        1
                    ),
                    Toast.LENGTH_LONG
                ).show()
            } else {
                exception.message?.let {
                    Toast.makeText(
                        ExpressApplication.instance().applicationContext,
                        it,
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
        l?.invoke(exception)
    }
    return this
}

/**
 * The callback receives the code and message from the error body.
 */
fun <T> KitResult<ResponseData<T>>.onFail(l: ((code: Int, msg: String?) -> Unit)? = null): KitResult<ResponseData<T>> {
    if (this is KitResult.Fail) {
        // A Fail from an empty error body has no data, so there is no code or message to hand on.
        (data as ResponseData<T>?)?.let { l?.invoke(it.code, it.message) }
    }
    return this
}
