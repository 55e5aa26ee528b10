/*
 * Fetches report order types and submits work orders through a Retrofit service, turning each
 * enqueued callback into a suspending result. Both suspend functions follow the same path. They
 * enqueue the call and resume the coroutine with the parsed body, with a FlashErrorResponse built
 * from the HTTP error body, or with the transport exception. Caught outcomes map to three Result
 * shapes: Success with the body, Fail with the decoded error payload, and Error with any other
 * throwable. If a FlashErrorResponse's code matches an app-configured handler that returns true,
 * the call is cloned and sent once more under the same mapping.
 */
package com.velmebex.express.reportissue

import com.velmebex.core.app.AppContext
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.BaseResponse
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.ResponseData
import com.velmebex.core.netx.Result
import com.velmebex.core.netx.call.FlashErrorResponse
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class ReportIssueDataSource {
    /**
     * Built once per instance from the shared OkHttp client and a Gson converter. The base URL is
     * read from fetchCallUrl() at construction, so an existing instance keeps the URL it started
     * with.
     */
    private val service: ReportIssueService = Retrofit.Builder()
        .client(OKHttpWrapper.getClientInstance())
        .addConverterFactory(GsonConverterFactory.create())
        .baseUrl(fetchCallUrl())
        .build()
        .create(ReportIssueService::class.java)

    /**
     * Returns Success with the order-type list on a 2xx reply, Fail with the server's error
     * payload on any other status, or Error for network, decoding or empty-body failures.
     */
    suspend fun getOrderType(): Result<ResponseData<List<ReportOrderType>>, ResponseData<Any>> {
        val orderCall = service.getOrderType()
        try {
            // The coroutine stays suspended until onFailure or onResponse resumes the
            // continuation; Retrofit invokes exactly one of them per enqueued call.
            val result = suspendCoroutine<ResponseData<List<ReportOrderType>>> { continuation ->
                orderCall.enqueue(object : Callback<ResponseData<List<ReportOrderType>>> {
                    override fun onFailure(call: Call<ResponseData<List<ReportOrderType>>>,t: Throwable) {
                        continuation.resumeWithException(t)
                    }

                    override fun onResponse(call: Call<ResponseData<List<ReportOrderType>>>, response: Response<ResponseData<List<ReportOrderType>>>
                    ) {
                        if (response.isSuccessful) {
                            // A 2xx reply with no body makes the !! throw inside runCatching, so
                            // the coroutine resumes with that exception and the result ends as
                            // Result.Error, not Success.
                            continuation.resumeWith(runCatching { response.body()!! })
                        } else {
                            // A non-2xx status is wrapped as a FlashErrorResponse holding the
                            // decoded error JSON. A missing errorBody gives Gson a null string,
                            // which yields a null payload. If decoding throws, for example on a
                            // non-JSON body, that exception is resumed instead and becomes
                            // Result.Error.
                            try {
                                continuation.resumeWithException(
                                    FlashErrorResponse(
                                        Gson().fromJson<ResponseData<Any>>(
                                            response.errorBody()?.string(),
                                            object : TypeToken<ResponseData<Any>>() {}.type
                                        )
                                    )
                                )
                            } catch (exception: Throwable) {
                                continuation.resumeWithException(exception)
                            }

                        }
                    }
                })
            }
            return Result.Success(result)
        } catch (exception: FlashErrorResponse) {
            // With no handlers configured, the error is returned as Fail without inspecting its
            // code.
            val handlers = AppContext.appConfig().specifiedCodeHandlers()
            if (handlers.isEmpty()) {
                return Result.Fail(exception.data as? ResponseData<Any>)
            }
            // A null payload, a payload of another type, or a null code skips handler lookup and
            // falls through to the final Fail.
            val code = (exception.data as? ResponseData<Any>)?.code
            if (code != null) {
                // a handler registered for this error code may resolve it; the call is then retried once
                val specifiedNetHandler = handlers.firstOrNull { it.handleCode == code }
                // Only the first handler whose handleCode equals the code is consulted. It
                // receives the message and the original request, and the comparison with true
                // treats a null or false return as "do not retry".
                if (specifiedNetHandler != null && specifiedNetHandler.handle(
                        code,
                        (exception.data as ResponseData<Any>).message,
                        orderCall.request()
                    ) == true
                ) {
                    try {
                        // A Retrofit Call can be executed only once, so the retry runs on a clone
                        // carrying the same request.
                        val call = orderCall.clone()
                        val result2 = suspendCoroutine<ResponseData<List<ReportOrderType>>> { continuation ->
                            call.enqueue(object : Callback<ResponseData<List<ReportOrderType>>> {
                                override fun onFailure(call: Call<ResponseData<List<ReportOrderType>>>, t: Throwable) {
                                    continuation.resumeWithException(t)
                                }

                                override fun onResponse(call: Call<ResponseData<List<ReportOrderType>>>, response: Response<ResponseData<List<ReportOrderType>>>
                                ) {
                                    if (response.isSuccessful) {
                                        continuation.resumeWith(runCatching { response.body()!! })
                                    } else {
                                        try {
                                            continuation.resumeWithException(
                                                FlashErrorResponse(
                                                    Gson().fromJson<ResponseData<Any>>(
                                                        response.errorBody()?.string(),
                                                        object : TypeToken<ResponseData<Any>>() {}.type
                                                    )
                                                )
                                            )
                                        } catch (exception: Throwable) {
                                            continuation.resumeWithException(exception)
                                        }

                                    }
                                }
                            })
                        }
                        // The retry's result is final: no handler is consulted for it, so a second
                        // error code cannot cause another attempt.
                        return Result.Success(result2)
                    } catch (exception: FlashErrorResponse) {
                        // A retry that fails with an error status returns its own payload as Fail,
                        // replacing the first payload.
                        return Result.Fail(exception.data as? ResponseData<Any>)
                    } catch (exception: IOException) {
                        return Result.Error(exception)
                    } catch (exception: Throwable) {
                        return Result.Error(exception)
                    }

                }
            }
            // Reached when the code is null, no handler matches it, or the matching handler
            // declines.
            return Result.Fail(exception.data as? ResponseData<Any>)
        } catch (exception: IOException) {
            // Failures passed to onFailure, such as IOException, and every other throwable both
            // end as Result.Error.
            return Result.Error(exception)
        } catch (exception: Throwable) {
            return Result.Error(exception)
        }

    }

    /**
     * Posts the given work-order body and maps the outcome the same way as getOrderType: Success
     * with the ResponseData wrapping BaseResponse, Fail with a decoded error payload, Error
     * otherwise.
     */
    suspend fun saveOrder(body: UploadWorkOrderBody): Result<ResponseData<BaseResponse>, ResponseData<Any>> {
        val orderCall = service.saveOrder(body)
        try {
            val result = suspendCoroutine<ResponseData<BaseResponse>> { continuation ->
                orderCall.enqueue(object : Callback<ResponseData<BaseResponse>> {
                    override fun onFailure(call: Call<ResponseData<BaseResponse>>,t: Throwable) {
                        continuation.resumeWithException(t)
                    }

                    override fun onResponse(call: Call<ResponseData<BaseResponse>>, response: Response<ResponseData<BaseResponse>>
                    ) {
                        if (response.isSuccessful) {
                            // A 2xx reply with no body throws inside runCatching and surfaces as
                            // Result.Error.
                            continuation.resumeWith(runCatching { response.body()!! })
                        } else {
                            try {
                                // Failures while reading or decoding the error body are resumed as
                                // their own exception, so they yield Error rather than Fail.
                                continuation.resumeWithException(
                                    FlashErrorResponse(
                                        Gson().fromJson<ResponseData<Any>>(
                                            response.errorBody()?.string(),
                                            object : TypeToken<ResponseData<Any>>() {}.type
                                        )
                                    )
                                )
                            } catch (exception: Throwable) {
                                continuation.resumeWithException(exception)
                            }
                        }
                    }
                })
            }
            return Result.Success(result)
        } catch (exception: FlashErrorResponse) {
            val handlers = AppContext.appConfig().specifiedCodeHandlers()
            if (handlers.isEmpty()) {
                // No configured handlers means the decoded error is returned as Fail at once.
                return Result.Fail(exception.data as? ResponseData<Any>)
            }
            val code = (exception.data as? ResponseData<Any>)?.code
            if (code != null) {
                // a handler registered for this error code may resolve it; the call is then retried once
                val specifiedNetHandler = handlers.firstOrNull { it.handleCode == code }
                // The handler sees the request of the first call, including the body passed in.
                // Only an explicit true from handle triggers the retry.
                if (specifiedNetHandler != null && specifiedNetHandler.handle(code, (exception.data as ResponseData<Any>).message, orderCall.request()) == true){
                    try {
                        // The clone sends the same request again, including the same upload body.
                        val call = orderCall.clone()
                        val result2 = suspendCoroutine<ResponseData<BaseResponse>> { continuation ->
                            call.enqueue(object : Callback<ResponseData<BaseResponse>> {
                                override fun onFailure(call: Call<ResponseData<BaseResponse>>, t: Throwable) {
                                    continuation.resumeWithException(t)
                                }

                                override fun onResponse(call: Call<ResponseData<BaseResponse>>, response: Response<ResponseData<BaseResponse>>
                                ) {
                                    if (response.isSuccessful) {
                                        continuation.resumeWith(runCatching { response.body()!! })
                                    } else {
                                        try {
                                            continuation.resumeWithException(
                                                FlashErrorResponse(
                                                    Gson().fromJson<ResponseData<Any>>(
                                                        response.errorBody()?.string(),
                                                        object : TypeToken<ResponseData<Any>>() {}.type
                                                    )
                                                )
                                            )
                                        } catch (exception: Throwable) {
                                            continuation.resumeWithException(exception)
                                        }
                                    }
                                }
                            })
                        }
                        // Success here reflects only the second attempt; the first attempt's error
                        // payload is discarded.
                        return Result.Success(result2)
                    } catch (exception: FlashErrorResponse) {
                        // An error status on the retry is final and is returned as Fail with the
                        // retry's payload.
                        return Result.Fail(exception.data as? ResponseData<Any>)
                    } catch (exception: IOException) {
                        return Result.Error(exception)
                    } catch (exception: Throwable) {
                        return Result.Error(exception)
                    }
                }
            }
            // Reached when there is no usable code, no handler with that code, or a handler that
            // returned false or null.
            return Result.Fail(exception.data as? ResponseData<Any>)
        } catch (exception: IOException) {
            return Result.Error(exception)
        } catch (exception: Throwable) {
            // Transport errors and any other throwable from the first attempt, including an empty
            // success body, become Result.Error.
            return Result.Error(exception)
        }
    }
}
