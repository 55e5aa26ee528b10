/*
 * Wraps a Retrofit call's suspending await so that failures come back as values instead of
 * exceptions. Both functions await the call and, on a FlashErrorResponse, look up the app config's
 * code handlers by error code. A handler that answers true gets the request retried on a clone,
 * since a Retrofit call can run only once. awaitCallResponse maps each failure to a response
 * object. awaitFlashResponse yields null after posting a toast to the main thread, unless the
 * matching throw flag is set.
 */
package com.velmebex.core.net.extensions

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.velmebex.core.app.AppContext
import com.velmebex.core.net.BaseResponse
import com.velmebex.core.net.ErrorResponseData
import com.velmebex.core.net.R
import com.velmebex.core.net.call.FlashErrorResponse
import com.velmebex.core.net.call.NetworkErrorResponse
import com.velmebex.core.net.call.UnknownErrorResponse
import com.velmebex.core.net.call.await
import com.google.gson.reflect.TypeToken
import retrofit2.Call
import java.io.IOException
import java.lang.reflect.Type

/**
 * Toasts are posted through this handler because the awaiting coroutine may resume off the main
 * thread.
 */
private val mainHandler = Handler(Looper.getMainLooper())

// Errors are returned as responses; a registered handler for the error code may ask for a retry with a cloned call.
suspend fun <T : BaseResponse> Call<T>.awaitCallResponse(
    retry: Boolean = false,
    type: Type = object : TypeToken<ErrorResponseData>() {}.type
): BaseResponse {
    return try {
        await(type)
    } catch (error: FlashErrorResponse) {
        val specifiedCodeHandlers = AppContext.appConfig().specifiedCodeHandlers()
        val code = error.errorResponse.code
        // Only the first handler registered for the code is used; with none, the error response is
        // returned unchanged.
        val handler = specifiedCodeHandlers.firstOrNull { it.handleCode == code }
        if (handler == null) {
            error.errorResponse
        } else {
            val message = error.errorResponse.message
            if (handler.handle(code, message, request()) == true) {
                // Recurses with the same arguments on a fresh call, so each retry can reach the
                // handler again.
                return clone().awaitCallResponse(retry, type)
            }
            error.errorResponse
        }
    } catch (e: IOException) {
        // IOException is caught before Throwable, so network failures map to NetworkErrorResponse
        // instead of the generic case.
        NetworkErrorResponse()
    } catch (e: Throwable) {
        // A null exception message becomes an empty string.
        UnknownErrorResponse(message = e.message ?: "")
    }
}

// Returns null after showing a toast, unless the matching throw flag asks for the error to be rethrown.
suspend fun <T : BaseResponse> Call<T>.awaitFlashResponse(
    toastOnError: Boolean = true,
    throwOnUnhandled: Boolean = false,
    throwOnIo: Boolean = false,
    throwOnOther: Boolean = false,
    type: Type = object : TypeToken<ErrorResponseData>() {}.type
): T? {
    return try {
        await(type).also {
            // A successful await still counts as an error when its code is not 1; the return
            // inside also then leaves the whole function with null.
            if (toastOnError && it.code != 1) {
                mainHandler.post {
                    val context = AppContext.applicationContext()
                    Toast.makeText(context, it.message, Toast.LENGTH_LONG).show()
                }
                return null
            }
        }
    } catch (error: FlashErrorResponse) {
        val specifiedCodeHandlers = AppContext.appConfig().specifiedCodeHandlers()
        val code = error.errorResponse.code
        val handler = specifiedCodeHandlers.find { it.handleCode == code }
        if (handler != null) {
            val message = error.errorResponse.message
            // A handler that declines, by returning false or null, yields null without any toast.
            if (handler.handle(code, message, request()) == true) {
                return clone().awaitFlashResponse(
                    toastOnError,
                    throwOnUnhandled,
                    throwOnIo,
                    throwOnOther,
                    type
                )
            }
            null
        } else {
            if (throwOnUnhandled) {
                // Rethrown from a catch block, so the later catches do not see it and the caller
                // gets the original FlashErrorResponse.
                throw error
            } else {
                mainHandler.post {
                    val context = AppContext.applicationContext()
                    Toast.makeText(context, error.errorResponse.message, Toast.LENGTH_LONG).show()
                }
                null
            }
        }
    } catch (e: IOException) {
        if (throwOnIo) {
            throw e
        } else {
            mainHandler.post {
                val context = AppContext.applicationContext()
                Toast.makeText(context, R.string.network_is_unreachable, Toast.LENGTH_LONG).show()
            }
            null
        }
    } catch (e: Throwable) {
        if (throwOnOther) {
            throw e
        } else {
            mainHandler.post {
                val context = AppContext.applicationContext()
                // toString turns a null message into the text "null" instead of an empty string.
                Toast.makeText(context, e.message.toString(), Toast.LENGTH_LONG).show()
            }
            null
        }
    }
}
