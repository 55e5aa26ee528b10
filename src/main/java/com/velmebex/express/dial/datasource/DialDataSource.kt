/*
 * Turns dial-service Retrofit calls into suspend results, and retries a call once when a
 * configured code handler accepts the server's error code. getRealNumber and parcelScan use the
 * private Call.enqueue extension. That extension awaits the call through awaitFlashResponse, which
 * turns a non-2xx body into a FlashErrorResponse, then checks the code handlers. toKitResult then
 * maps the outcome to a KitResult and shows a Toast for any failure or error. hoverPhoneContact
 * repeats the same await-and-retry steps inline but returns the raw Result and shows no Toast.
 * Every call builds a fresh Retrofit service from the shared OkHttp client and the URL that
 * fetchCallUrl returns at that moment.
 */
package com.velmebex.express.dial.datasource

import android.widget.Toast
import com.velmebex.core.app.AppContext
import com.velmebex.core.app.ExpressApplication
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.ResponseData
import com.velmebex.core.netx.Result
import com.velmebex.core.netx.call.FlashErrorResponse
import com.velmebex.resources.R
import com.velmebex.express.core.result.KitResult
import com.velmebex.express.dial.DialService
import com.velmebex.express.dial.HoverPhoneContactBody
import com.velmebex.express.dial.ParcelScanData
import com.velmebex.express.dial.RealNumberData
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import retrofit2.Callback
import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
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
 * Holds no state; each method builds its own service and call, so the methods can be called in any
 * order.
 */
class DialDataSource {

    /**
     * Returns a KitResult; on failure or error toKitResult also shows a Toast before returning.
     */
    suspend fun getRealNumber(mobile: String): KitResult<ResponseData<RealNumberData>> {
        // Because the Retrofit instance is rebuilt on each call, a base URL changed through
        // fetchCallUrl takes effect on the next request.
        val service = Retrofit.Builder().client(OKHttpWrapper.getClientInstance())
            .addConverterFactory(GsonConverterFactory.create())
            .baseUrl(fetchCallUrl()).build()
            .create(DialService::class.java)
        val call = service.getRealNumber(mobile)
        // With no argument, enqueue resolves to the private extension below, not Retrofit's member
        // enqueue(Callback), so the request runs with handler retry and yields a Result.
        return call.enqueue().toKitResult()
    }

    /**
     * Same path as getRealNumber, but it calls the parcelScan endpoint.
     */
    suspend fun parcelScan(mobile: String): KitResult<ResponseData<ParcelScanData>> {
        val service = Retrofit.Builder().client(OKHttpWrapper.getClientInstance())
            .addConverterFactory(GsonConverterFactory.create())
            .baseUrl(fetchCallUrl()).build()
            .create(DialService::class.java)
        val call = service.parcelScan(mobile)
        return call.enqueue().toKitResult()
    }

    /**
     * Unlike the other methods, this one gives the Result to the caller unchanged and shows no
     * Toast.
     */
    suspend fun hoverPhoneContact(body: HoverPhoneContactBody): Result<ResponseData<ParcelScanData>, ResponseData<Any>> {
        val service = Retrofit.Builder().client(OKHttpWrapper.getClientInstance())
            .addConverterFactory(GsonConverterFactory.create())
            .baseUrl(fetchCallUrl()).build()
            .create(DialService::class.java)
        val call = service.hoverPhoneContact(body)

        // Bridges the callback to a suspend call. A 2xx response with a body resumes with that
        // body, a 2xx without a body raises NullPointerException, and any other status raises
        // FlashErrorResponse holding the parsed error body.
        suspend fun enqueue(): ResponseData<ParcelScanData> = suspendCoroutine {
            call.enqueue(object : Callback<ResponseData<ParcelScanData>> {
                override fun onFailure(call: Call<ResponseData<ParcelScanData>>, t: Throwable) {
                    it.resumeWithException(t)
                }

                override fun onResponse(
                    call: Call<ResponseData<ParcelScanData>>,
                    response: Response<ResponseData<ParcelScanData>>
                ) {
                    if (response.isSuccessful) {
                        val body = response.body()
                        if (body != null) it.resume(body)
                        else it.resumeWithException(NullPointerException("Response body is null"))
                    } else {
                        try {
                            // The error body stream is read once here; when there is no error
                            // body, Gson gets a null string and returns null, so the
                            // FlashErrorResponse carries null data.
                            val errorBody1 = response.errorBody()?.string()
                            val gson = Gson()
                            val errorBody =
                                gson.fromJson<ResponseData<Any>>(errorBody1, object :
                                    TypeToken<ResponseData<Any>>() {}.type)
                            val e = FlashErrorResponse(errorBody)
                            it.resumeWithException(e)
                        } catch (e: Throwable) {
                            // A parse failure, such as malformed JSON, resumes with its own
                            // exception, which the outer catch turns into Result.Error.
                            it.resumeWithException(e)
                        }
                    }
                }
            })
        }
        return try {
            val awaitFlashResponse: ResponseData<ParcelScanData> = enqueue()
            Result.Success(awaitFlashResponse)
        } catch (e: FlashErrorResponse) {
            // With no handlers configured, a server error is returned as Fail at once and never
            // retried.
            val specifiedCodeHandlers = AppContext.appConfig().specifiedCodeHandlers()
            val errorResponse = e.data
            if (specifiedCodeHandlers.isEmpty()) {
                // The safe cast gives null when the error data is not a ResponseData, so Fail may
                // carry null.
                return Result.Fail(errorResponse as? ResponseData<Any>)
            }
            // The first handler in list order whose handleCode equals the error code is used; with
            // handlers for codes 3, 5 and 5 and an error code of 5, the first 5 handler wins.
            val handler =
                if (errorResponse !is ResponseData<*>) null
                else specifiedCodeHandlers.firstOrNull { it.handleCode == errorResponse.code }
            // A handler for the error code may repair the state; if it does, the call is retried once
            if (handler != null && errorResponse is ResponseData<*> && handler.handle(
                    errorResponse.code,
                    errorResponse.message,
                    call.request()
                ) == true
            ) {
                try {
                    // The retry's outcome is returned directly and never goes back to the
                    // handlers, so there is at most one retry.
                    val awaitFlashResponse = suspendCoroutine<ResponseData<ParcelScanData>> {
                        // The original Call has already run and cannot be enqueued again, so the
                        // retry uses a clone of the same request.
                        call.clone().enqueue(object : Callback<ResponseData<ParcelScanData>> {

                            override fun onFailure(
                                call: Call<ResponseData<ParcelScanData>>,
                                t: Throwable
                            ) {
                                it.resumeWithException(t)
                            }

                            override fun onResponse(
                                call: Call<ResponseData<ParcelScanData>>,
                                response: Response<ResponseData<ParcelScanData>>
                            ) {
                                if (response.isSuccessful) {
                                    val body = response.body()
                                    if (body != null) it.resume(body)
                                    else it.resumeWithException(NullPointerException("Response body is null"))
                                } else {
                                    try {
                                        val errorBody1 = response.errorBody()?.string()
                                        val gson = Gson()
                                        val errorBody = gson.fromJson<ResponseData<Any>>(
                                            errorBody1,
                                            object : TypeToken<ResponseData<Any>>() {}.type
                                        )
                                        val e = FlashErrorResponse(errorBody)
                                        it.resumeWithException(e)
                                    } catch (e: Throwable) {
                                        it.resumeWithException(e)
                                    }
                                }
                            }
                        })
                    }
                    return Result.Success(awaitFlashResponse)
                } catch (e: FlashErrorResponse) {
                    // A second server error becomes Fail with the retry's error data, not the
                    // first one.
                    return Result.Fail(e.data as? ResponseData<Any>)
                } catch (e: IOException) {
                    return Result.Error(e)
                } catch (e: Throwable) {
                    return Result.Error(e)
                }
            }
            // Reached when no handler matches, or when handle returns false or null; the
            // comparison with true treats null as "do not retry".
            return Result.Fail(errorResponse as? ResponseData<Any>)
        } catch (e: IOException) {
            // Transport failures from onFailure, the empty-body NullPointerException and parse
            // errors all end here as Error.
            Result.Error(e)
        } catch (e: Throwable) {
            Result.Error(e)
        }
    }
}

/**
 * The generic form of the callback bridge: 2xx with a body resumes with the body, 2xx without a
 * body raises NullPointerException, and any other status raises FlashErrorResponse with the error
 * body parsed as ResponseData<Any?>.
 */
private suspend fun <T> Call<T>.awaitFlashResponse(): T = suspendCoroutine { continuation ->
    enqueue(object : Callback<T> {
        override fun onFailure(call: Call<T>, t: Throwable) {
            continuation.resumeWithException(t)
        }

        override fun onResponse(call: Call<T>, response: Response<T>) {
            if (response.isSuccessful) {
                val body = response.body()
                if (body != null) continuation.resume(body)
                else continuation.resumeWithException(NullPointerException("Response body is null"))
            } else {
                try {
                    val errorBody = Gson().fromJson<ResponseData<Any?>>(
                        response.errorBody()?.string(),
                        object : TypeToken<ResponseData<Any?>>() {}.type
                    )
                    continuation.resumeWithException(FlashErrorResponse(errorBody))
                } catch (e: Throwable) {
                    continuation.resumeWithException(e)
                }
            }
        }
    })
}

/**
 * Wraps awaitFlashResponse in a Result and applies the same rule as hoverPhoneContact: handler
 * lookup by error code, then at most one retry on a clone.
 */
private suspend fun <T> Call<T>.enqueue(): Result<T, ResponseData<Any?>> {
    return try {
        Result.Success(awaitFlashResponse())
    } catch (e: FlashErrorResponse) {
        val specifiedCodeHandlers = AppContext.appConfig().specifiedCodeHandlers()
        if (specifiedCodeHandlers.isEmpty()) {
            return Result.Fail(e.data as? ResponseData<Any?>)
        }
        // The code is null when the error data is missing or not a ResponseData, or when the data
        // has no code; in that case the handlers are skipped and Fail is returned.
        val code = (e.data as? ResponseData<*>)?.code
        if (code != null) {
            val handler = specifiedCodeHandlers.firstOrNull { it.handleCode == code }
            // A handler for the error code may repair the state; if it does, the call is retried once
            if (handler != null && handler.handle(code, e.data.message, request()) == true) {
                return try {
                    // Uses a clone because the original Call is already consumed; a failed retry
                    // is mapped straight to Fail or Error.
                    Result.Success(clone().awaitFlashResponse())
                } catch (e: FlashErrorResponse) {
                    Result.Fail(e.data as? ResponseData<Any?>)
                } catch (e: IOException) {
                    Result.Error(e)
                } catch (e: Throwable) {
                    Result.Error(e)
                }
            }
        }
        Result.Fail(e.data as? ResponseData<Any?>)
    } catch (e: IOException) {
        Result.Error(e)
    } catch (e: Throwable) {
        Result.Error(e)
    }
}

/**
 * Converts the Result to the matching KitResult and, as a side effect, shows a Toast on the
 * application context for Fail and Error; Success passes through silently.
 */
private fun <T> Result<T, ResponseData<Any?>>.toKitResult(): KitResult<T> {
    val kitResult = when (this) {
        is Result.Success -> KitResult.Success(data)
        is Result.Fail -> KitResult.Fail(data)
        is Result.Error -> KitResult.Error(exception)
    }
    // Failures show the server message, network errors a generic hint
    return when (kitResult) {
        is KitResult.Fail -> {
            // Fail data may be null or not a ResponseData, so the message may be null.
            val message = (kitResult.data as? ResponseData<*>)?.message
            // The Toast is shown even when the message is null.
            Toast.makeText(ExpressApplication.instance().applicationContext, message, Toast.LENGTH_LONG).show()
            // Re-wraps the same data; the cast only restores the KitResult<T> type.
            KitResult.Fail(kitResult.data) as KitResult<T>
        }
        is KitResult.Error -> {
            val exception = kitResult.exception
            // Socket, unknown-host, connect and timeout exceptions show the generic unreachable
            // text; any other exception shows its own message. For example, the "Response body is
            // null" exception shows that text, while an exception with a null message shows no
            // Toast.
            if (exception !is SocketException && exception !is UnknownHostException
                && exception !is ConnectException
                && exception !is TimeoutException
                && exception !is SocketTimeoutException
            ) {
                val message = exception.message
                if (message != null) {
                    Toast.makeText(ExpressApplication.instance().applicationContext, message, Toast.LENGTH_LONG).show()
                }
            } else {
                val applicationContext = ExpressApplication.instance().applicationContext
                Toast.makeText(
                    applicationContext,
                    applicationContext.getString(R.string.network_is_unreachable, 1),
                    Toast.LENGTH_LONG
                ).show()
            }
            // The Error is returned after the Toast with the same exception, so callers can still
            // check its type.
            KitResult.Error(kitResult.exception)
        }
        is KitResult.Success -> KitResult.Success(kitResult.data) as KitResult<T>
    }
}
