/*
 * Fetches mileage info and submits odometer readings through Retrofit, building a fresh
 * OdometerService for each request from a base URL supplied by fetchCallUrl. Both methods follow
 * the same flow. They await the call, and on a FlashErrorResponse they look up an app-configured
 * handler for the error code. If that handler reports the error resolved, they retry once. The
 * transport outcome is then mapped to AttResult, where a body code of 1 means success. Only
 * submitMileage surfaces failures to the user, as toasts.
 */
package com.velmebex.express.odometer

import android.widget.Toast
import com.velmebex.backyard.attendance.R
import com.velmebex.core.app.AppContext
import com.velmebex.core.app.ExpressApplication
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.ResponseData
import com.velmebex.core.netx.Result
import com.velmebex.core.netx.call.FlashErrorResponse
import com.velmebex.express.core.await
import com.velmebex.express.core.data.AttResult
import com.velmebex.express.odometer.data.MileData
import com.velmebex.express.odometer.data.OdometerBody
import com.velmebex.express.odometer.data.OdometerService
import java.io.IOException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeoutException
import javax.inject.Inject
import kotlin.coroutines.cancellation.CancellationException
import retrofit2.Retrofit

/**
 * Holds no fields; each method builds its own Retrofit service before issuing its single request.
 */
class OdometerDataSource @Inject constructor() {

    suspend fun getMileInfo(sorId: String): AttResult<ResponseData<MileData>> {
        val baseUrl = fetchCallUrl()
        val call = Retrofit.Builder()
            .client(OKHttpWrapper.getClientInstance())
            .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
            .baseUrl(baseUrl ?: fetchCallUrl())
            .build()
            .create(OdometerService::class.java)
            .getMileInfo(sorId)
        // Result keeps the typed body for success and an untyped ResponseData for failures, so
        // error bodies that cannot be read as MileData still carry their code and message.
        val result: Result<ResponseData<MileData>, ResponseData<Any?>> = try {
            Result.Success(call.await())
        } catch (e: FlashErrorResponse) {
            // With no handlers configured, the error body becomes a failure and no retry happens.
            val handlers = AppContext.appConfig().specifiedCodeHandlers()
            if (handlers.isEmpty()) {
                Result.Fail(e.data as? ResponseData<Any?>)
            } else {
                // A handler registered for the error code may resolve the error; the call is then retried once.
                val code = (e.data as? ResponseData<Any?>)?.code
                // Only the first handler whose handleCode equals the body's code is consulted; a
                // null code or a body that is not ResponseData skips handling.
                val handler = code?.let { handlers.firstOrNull { it.handleCode == code } }
                // handle must return exactly true to trigger the retry; false or null falls
                // through to the original failure.
                if (handler != null && handler.handle(code!!, (e.data as ResponseData<*>).message, call.request()) == true) {
                    try {
                        // A Retrofit Call can be executed only once, so the retry runs on a clone
                        // of the same request.
                        Result.Success(call.clone().await())
                    } catch (retryError: FlashErrorResponse) {
                        Result.Fail(retryError.data as? ResponseData<Any?>)
                    } catch (retryError: CancellationException) {
                        throw retryError
                    } catch (retryError: IOException) {
                        Result.Error(retryError)
                    } catch (retryError: Throwable) {
                        Result.Error(retryError)
                    }
                } else {
                    Result.Fail(e.data as? ResponseData<Any?>)
                }
            }
        } catch (e: IOException) {
            Result.Error(e)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops, instead of being recorded as an
            // Error by the Throwable branch below.
            throw e
        } catch (e: Throwable) {
            Result.Error(e)
        }
        val attResult: AttResult<ResponseData<MileData>> = when (result) {
            is Result.Success -> {
                // A body code of 1 is the only success; for example, a parsed body with code 0
                // becomes AttResult.Fail carrying that body.
                if (result.data.code == 1) {
                    AttResult.Success(result.data)
                } else {
                    AttResult.Fail(result.data)
                }
            }
            is Result.Fail -> AttResult.Fail(result.data as? ResponseData<MileData>)
            is Result.Error -> AttResult.Error(result.exception)
        }
        return attResult
    }

    suspend fun submitMileage(odometerBody: OdometerBody): AttResult<ResponseData<Any>> {
        // Asks for the "kit" base URL; if that yields null, the builder falls back to the default
        // fetchCallUrl() URL.
        val baseUrl = fetchCallUrl(urlType = "kit")
        val call = Retrofit.Builder()
            .client(OKHttpWrapper.getClientInstance())
            .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
            .baseUrl(baseUrl ?: fetchCallUrl())
            .build()
            .create(OdometerService::class.java)
            .submitMileage(odometerBody)
        val result: Result<ResponseData<Any>, ResponseData<Any?>> = try {
            Result.Success(call.await())
        } catch (e: FlashErrorResponse) {
            val handlers = AppContext.appConfig().specifiedCodeHandlers()
            if (handlers.isEmpty()) {
                Result.Fail(e.data as? ResponseData<Any?>)
            } else {
                // A handler registered for the error code may resolve the error; the call is then retried once.
                val code = (e.data as? ResponseData<Any?>)?.code
                val handler = code?.let { handlers.firstOrNull { it.handleCode == code } }
                // Same handler and single-retry rule as getMileInfo, applied to the submission
                // request.
                if (handler != null && handler.handle(code!!, (e.data as ResponseData<*>).message, call.request()) == true) {
                    try {
                        Result.Success(call.clone().await())
                    } catch (retryError: FlashErrorResponse) {
                        Result.Fail(retryError.data as? ResponseData<Any?>)
                    } catch (retryError: CancellationException) {
                        throw retryError
                    } catch (retryError: IOException) {
                        Result.Error(retryError)
                    } catch (retryError: Throwable) {
                        Result.Error(retryError)
                    }
                } else {
                    Result.Fail(e.data as? ResponseData<Any?>)
                }
            }
        } catch (e: IOException) {
            Result.Error(e)
        } catch (e: CancellationException) {
            // Rethrown for the same reason as in getMileInfo, so the Throwable branch cannot
            // swallow cancellation.
            throw e
        } catch (e: Throwable) {
            Result.Error(e)
        }
        val results: AttResult<ResponseData<Any>> = when (result) {
            is Result.Success -> {
                // As in getMileInfo, any code other than 1 turns a parsed response into a failure.
                if (result.data.code == 1) {
                    AttResult.Success(result.data)
                } else {
                    AttResult.Fail(result.data)
                }
            }
            is Result.Fail -> AttResult.Fail(result.data as? ResponseData<Any>)
            is Result.Error -> AttResult.Error(result.exception)
        }
        // Unlike getMileInfo, failures here are shown to the user as toasts before the unchanged
        // result is returned; success shows nothing.
        return results.also {
            (it as? AttResult.Fail)?.run {
                // A failure without a message, including one with a null body, shows no toast.
                data?.message?.let {
                    Toast.makeText(ExpressApplication.instance().applicationContext, it, Toast.LENGTH_SHORT).show()
                }
            }
            (it as? AttResult.Error)?.run {
                // Connectivity and timeout exceptions share one localized message instead of
                // showing their own text.
                when (exception) {
                    is SocketException, is SocketTimeoutException, is UnknownHostException, is ConnectException, is TimeoutException -> {
                        val context = ExpressApplication.instance().applicationContext
                        Toast.makeText(
                            context,
                            context.getString(R.string.network_is_unreachable),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    else -> {
                        // Any other error shows its own message, or nothing if that message is
                        // null.
                        exception.message?.let {
                            Toast.makeText(ExpressApplication.instance().applicationContext, it, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }
    }
}
