/*
 * Sends requests to four parcel endpoints through a Retrofit service and turns each reply into a
 * Result of success, server failure or thrown error. Each method enqueues its call, suspends until
 * a callback resumes it, and catches FlashErrorResponse ahead of other throwables, so HTTP error
 * bodies become Fail rather than Error. When the app config lists code handlers and one matches
 * the server's code and reports success, the same request is cloned and sent once more. Only
 * getFlagReasonDifficult also maps to KitResult and shows a toast for failures.
 */
package com.velmebex.express.parcel

import android.widget.Toast
import com.velmebex.core.app.AppContext
import com.velmebex.core.app.ExpressApplication
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.ResponseData
import com.velmebex.core.net.SpecifiedNetHandler
import com.velmebex.core.netx.Result
import com.velmebex.core.netx.call.FlashErrorResponse
import com.velmebex.express.core.result.KitResult
import com.velmebex.express.parcel.data.DifficultBody
import com.velmebex.express.parcel.data.DifficultDamageUploadBody
import com.velmebex.express.parcel.data.FlagReasonReturn
import com.velmebex.express.reimbursement.ImagePreData
import com.velmebex.express.courier.R as AppResources
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.IOException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeoutException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ParcelDataSource {

    /**
     * The service is built once per instance from the shared OkHttp client in OKHttpWrapper, Gson
     * conversion of JSON bodies, and a base URL that fetchCallUrl() supplies at construction time.
     * A later change to that URL therefore needs a new ParcelDataSource.
     */
    private val service: ParcelService = Retrofit.Builder()
        .client(OKHttpWrapper.getClientInstance())
        .addConverterFactory(GsonConverterFactory.create())
        .baseUrl(fetchCallUrl())
        .build()
        .create(ParcelService::class.java)

    //获取异常原因，失败时弹出提示
    suspend fun getFlagReasonDifficult(
        sortingNo: String,
        damagedCanReject: Boolean
    ): KitResult<ResponseData<FlagReasonReturn>> {
        // The Call is kept so its request can be passed to a code handler and cloned for the
        // retry, because a Retrofit Call can be executed only once.
        val call = service.getFlagReasonAll(sortingNo, damagedCanReject)
        // The failure type is ResponseData<Any?> here, unlike in the other methods, to match the
        // TypeToken used for the error body below.
        val result: Result<ResponseData<FlagReasonReturn>, ResponseData<Any?>> = try {
            // Suspends until a callback resumes the continuation; each branch of onResponse
            // resumes it once, either with the body or with an exception.
            val response = suspendCoroutine<ResponseData<FlagReasonReturn>> { cont ->
                call.enqueue(object : Callback<ResponseData<FlagReasonReturn>> {
                    override fun onFailure(call: Call<ResponseData<FlagReasonReturn>>, throwable: Throwable) {
                        cont.resumeWithException(throwable)
                    }

                    override fun onResponse(
                        call: Call<ResponseData<FlagReasonReturn>>,
                        response: Response<ResponseData<FlagReasonReturn>>
                    ) {
                        if (response.isSuccessful) {
                            val body = response.body()
                            // A 2xx reply with no body resumes with NullPointerException. That
                            // exception skips the FlashErrorResponse catch and becomes
                            // Result.Error.
                            if (body != null) cont.resume(body) else cont.resumeWithException(NullPointerException("Response body is null"))
                        } else {
                            try {
                                val errorResponseText = response.errorBody()?.string()
                                // Wrapping the parsed error body in FlashErrorResponse lets the
                                // catch below tell a server-reported error from a network failure.
                                // Errors while reading or parsing the body take the inner catch
                                // instead.
                                val errorResponse = FlashErrorResponse(
                                    Gson().fromJson(errorResponseText, object : TypeToken<ResponseData<Any?>>() {}.type)
                                )
                                cont.resumeWithException(errorResponse)
                            } catch (e: Throwable) {
                                cont.resumeWithException(e)
                            }
                        }
                    }
                })
            }
            Result.Success(response)
        } catch (error: FlashErrorResponse) {
            // Handlers are read from the app config on every server error; an empty list means the
            // error is returned as Fail with no retry.
            val handlers = AppContext.appConfig().specifiedCodeHandlers()
            if (handlers.isEmpty()) {
                // The safe cast yields Fail(null) when the error data is not a ResponseData, for
                // example when the error body parsed to null.
                Result.Fail(error.data as? ResponseData<Any?>)
            } else {
                //错误码有指定的处理器时交由其处理，处理成功后重新请求一次
                val code = (error.data as? ResponseData<*>)?.code
                // Only the first handler whose handleCode equals the server code is used, and a
                // null code skips handlers. For example, with handlers for codes 7, 9 and 9, a
                // reply with code 9 runs only the first 9 handler.
                val handler: SpecifiedNetHandler? =
                    if (code != null) handlers.firstOrNull { it.handleCode == code } else null
                // A retry needs all three conditions: a code, a matching handler, and handle
                // returning exactly true. Anything else leaves the first error as Fail. The
                // non-null cast holds here because a non-null code could only come from a
                // ResponseData.
                if (code != null && handler != null &&
                    handler.handle(code, (error.data as ResponseData<*>).message, call.request()) == true
                ) {
                    try {
                        // Sends a clone of the original request once. Whatever this attempt
                        // returns is final, because its errors are mapped directly and never reach
                        // the handlers again.
                        val retried = suspendCoroutine<ResponseData<FlagReasonReturn>> { cont ->
                            call.clone().enqueue(object : Callback<ResponseData<FlagReasonReturn>> {
                                override fun onFailure(
                                    call: Call<ResponseData<FlagReasonReturn>>,
                                    throwable: Throwable
                                ) {
                                    cont.resumeWithException(throwable)
                                }

                                override fun onResponse(
                                    call: Call<ResponseData<FlagReasonReturn>>,
                                    response: Response<ResponseData<FlagReasonReturn>>
                                ) {
                                    if (response.isSuccessful) {
                                        val body = response.body()
                                        if (body != null) cont.resume(body) else cont.resumeWithException(NullPointerException("Response body is null"))
                                    } else {
                                        try {
                                            val errorResponseText = response.errorBody()?.string()
                                            val errorResponse = FlashErrorResponse(
                                                Gson().fromJson(
                                                    errorResponseText,
                                                    object : TypeToken<ResponseData<Any?>>() {}.type
                                                )
                                            )
                                            cont.resumeWithException(errorResponse)
                                        } catch (e: Throwable) {
                                            cont.resumeWithException(e)
                                        }
                                    }
                                }
                            })
                        }
                        Result.Success(retried)
                    } catch (retryError: FlashErrorResponse) {
                        // A server error on the retry becomes Fail with the retry's error body,
                        // not the first one.
                        Result.Fail(retryError.data as? ResponseData<Any?>)
                    } catch (e: IOException) {
                        // Network failures and any other throwable from the retry both become
                        // Error.
                        Result.Error(e)
                    } catch (e: Throwable) {
                        Result.Error(e)
                    }
                } else {
                    // When no handler applies or the handler declines, the original error body is
                    // returned.
                    Result.Fail(error.data as? ResponseData<Any?>)
                }
            }
        } catch (e: IOException) {
            // First-attempt exceptions that are not FlashErrorResponse become Error; this includes
            // the NullPointerException for an empty body. FlashErrorResponse is caught earlier, so
            // it never lands here.
            Result.Error(e)
        } catch (e: Throwable) {
            Result.Error(e)
        }

        // Converts the network-layer Result into KitResult one to one. The Fail branch is cast
        // because its payload is ResponseData<Any?> rather than ResponseData<FlagReasonReturn>.
        val kitResult: KitResult<ResponseData<FlagReasonReturn>> = when (result) {
            is Result.Success -> KitResult.Success(result.data)
            is Result.Fail -> KitResult.Fail(result.data) as KitResult<ResponseData<FlagReasonReturn>>
            is Result.Error -> KitResult.Error(result.exception)
        }

        // Every Fail and Error shows a long toast and is then returned with the same data or
        // exception; Success passes through with no toast.
        return when (kitResult) {
            is KitResult.Fail -> {
                // The toast text is the server's own message taken from the Fail payload.
                val message = (kitResult.data as? ResponseData<*>)?.message
                Toast.makeText(
                    ExpressApplication.instance().applicationContext,
                    message,
                    Toast.LENGTH_LONG
                ).show()
                KitResult.Fail(kitResult.data)
            }
            is KitResult.Error -> {
                val exception = kitResult.exception
                // Socket, unknown-host, connect and timeout exceptions count as an unreachable
                // network and show a fixed string resource. Any other exception shows its own
                // message, and no toast appears when that message is null.
                if (exception !is SocketException && exception !is UnknownHostException &&
                    exception !is ConnectException && exception !is TimeoutException &&
                    exception !is SocketTimeoutException
                ) {
                    val message = exception.message
                    if (message != null) {
                        Toast.makeText(
                            ExpressApplication.instance().applicationContext,
                            message,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                } else {
                    //网络不可用
                    val applicationContext = ExpressApplication.instance().applicationContext
                    Toast.makeText(
                        applicationContext,
                        applicationContext.getString(AppResources.string.network_is_unreachable, 1),
                        Toast.LENGTH_LONG
                    ).show()
                }
                KitResult.Error(kitResult.exception)
            }
            is KitResult.Success -> KitResult.Success(kitResult.data)
        }
    }

    //上传图片
    suspend fun difficultUploadPhoto(bizType: String): Result<ResponseData<ImagePreData>, ResponseData<Any>> {
        // The same request, catch and retry flow as getFlagReasonDifficult, minus the toasts and
        // the KitResult mapping; the caller receives the Result and decides how to show failures.
        val call = service.difficultUploadPhoto(bizType)
        return try {
            // DifficultUploadPhotoCallback resumes with the body, or with FlashErrorResponse for a
            // non-2xx reply; the retry below uses the Retry variant instead.
            val response = suspendCoroutine<ResponseData<ImagePreData>> { cont ->
                call.enqueue(DifficultUploadPhotoCallback(cont))
            }
            Result.Success(response)
        } catch (error: FlashErrorResponse) {
            val handlers = AppContext.appConfig().specifiedCodeHandlers()
            if (handlers.isEmpty()) {
                // Fail carries null when the error data is not a ResponseData.
                Result.Fail(error.data as? ResponseData<Any>)
            } else {
                //错误码有指定的处理器时交由其处理，处理成功后重新请求一次
                val code = (error.data as? ResponseData<*>)?.code
                val handler: SpecifiedNetHandler? =
                    if (code != null) handlers.firstOrNull { it.handleCode == code } else null
                // Retries only when the handler for this exact code reports success; otherwise the
                // first error stands.
                if (code != null && handler != null &&
                    handler.handle(code, (error.data as ResponseData<*>).message, call.request()) == true
                ) {
                    try {
                        // call.clone() is needed because the original Call has already run, and
                        // this second attempt is the last.
                        val retried = suspendCoroutine<ResponseData<ImagePreData>> { cont ->
                            call.clone().enqueue(DifficultUploadPhotoRetryCallback(cont))
                        }
                        Result.Success(retried)
                    } catch (retryError: FlashErrorResponse) {
                        // An error on the retry replaces the first error in the returned result.
                        Result.Fail(retryError.data as? ResponseData<Any>)
                    } catch (e: IOException) {
                        Result.Error(e)
                    } catch (e: Throwable) {
                        Result.Error(e)
                    }
                } else {
                    Result.Fail(error.data as? ResponseData<Any>)
                }
            }
        } catch (e: IOException) {
            // Non-server failures of the first attempt, including a 2xx reply with no body, end as
            // Error without consulting handlers.
            Result.Error(e)
        } catch (e: Throwable) {
            Result.Error(e)
        }
    }


    //异常上报
    suspend fun problemSubmission(idProof: String, file: DifficultBody): Result<ResponseData<Any>, ResponseData<Any>> {
        // Sends idProof and the DifficultBody through service.problemSubmission. Error mapping and
        // the single handler-driven retry match difficultUploadPhoto, using the ProblemSubmission
        // callbacks.
        val call = service.problemSubmission(idProof, file)
        return try {
            // ProblemSubmissionCallback turns a non-2xx reply into FlashErrorResponse, which the
            // next catch handles.
            val response = suspendCoroutine<ResponseData<Any>> { cont ->
                call.enqueue(ProblemSubmissionCallback(cont))
            }
            Result.Success(response)
        } catch (error: FlashErrorResponse) {
            val handlers = AppContext.appConfig().specifiedCodeHandlers()
            if (handlers.isEmpty()) {
                Result.Fail(error.data as? ResponseData<Any>)
            } else {
                //错误码有指定的处理器时交由其处理，处理成功后重新请求一次
                val code = (error.data as? ResponseData<*>)?.code
                val handler: SpecifiedNetHandler? =
                    if (code != null) handlers.firstOrNull { it.handleCode == code } else null
                // If a handler's handle returns anything but true, the server error stays as Fail
                // and no retry is made.
                if (code != null && handler != null &&
                    handler.handle(code, (error.data as ResponseData<*>).message, call.request()) == true
                ) {
                    try {
                        // The cloned call goes out with ProblemSubmissionRetryCallback, and its
                        // outcome is returned without any further retry.
                        val retried = suspendCoroutine<ResponseData<Any>> { cont ->
                            call.clone().enqueue(ProblemSubmissionRetryCallback(cont))
                        }
                        Result.Success(retried)
                    } catch (retryError: FlashErrorResponse) {
                        // The retry's own error body, not the first one, is what the caller sees.
                        Result.Fail(retryError.data as? ResponseData<Any>)
                    } catch (e: IOException) {
                        Result.Error(e)
                    } catch (e: Throwable) {
                        Result.Error(e)
                    }
                } else {
                    Result.Fail(error.data as? ResponseData<Any>)
                }
            }
        } catch (e: IOException) {
            // Transport failures of the first attempt become Error.
            Result.Error(e)
        } catch (e: Throwable) {
            Result.Error(e)
        }
    }

    //包裹破损损坏选择
    suspend fun damagedEnabled(body: DifficultDamageUploadBody): Result<ResponseData<Any>, ResponseData<Any>> {
        // Posts the body via service.difficultyDamagedUpload, with the same Result mapping and
        // single handler-driven retry as problemSubmission.
        val call = service.difficultyDamagedUpload(body)
        return try {
            // DamagedEnabledCallback resumes with the body of a 2xx reply, or with
            // FlashErrorResponse for a non-2xx reply.
            val response = suspendCoroutine<ResponseData<Any>> { cont ->
                call.enqueue(DamagedEnabledCallback(cont))
            }
            Result.Success(response)
        } catch (error: FlashErrorResponse) {
            val handlers = AppContext.appConfig().specifiedCodeHandlers()
            if (handlers.isEmpty()) {
                Result.Fail(error.data as? ResponseData<Any>)
            } else {
                //错误码有指定的处理器时交由其处理，处理成功后重新请求一次
                val code = (error.data as? ResponseData<*>)?.code
                // Matches handleCode against the server code; when nothing matches, the first
                // error is returned as Fail.
                val handler: SpecifiedNetHandler? =
                    if (code != null) handlers.firstOrNull { it.handleCode == code } else null
                if (code != null && handler != null &&
                    handler.handle(code, (error.data as ResponseData<*>).message, call.request()) == true
                ) {
                    try {
                        // Makes one retry on a fresh clone, handled by
                        // DamagedEnabledRetryCallback.
                        val retried = suspendCoroutine<ResponseData<Any>> { cont ->
                            call.clone().enqueue(DamagedEnabledRetryCallback(cont))
                        }
                        Result.Success(retried)
                    } catch (retryError: FlashErrorResponse) {
                        // If the server rejects the retry, the result is Fail with the retry's
                        // error body.
                        Result.Fail(retryError.data as? ResponseData<Any>)
                    } catch (e: IOException) {
                        Result.Error(e)
                    } catch (e: Throwable) {
                        Result.Error(e)
                    }
                } else {
                    Result.Fail(error.data as? ResponseData<Any>)
                }
            }
        } catch (e: IOException) {
            // Network errors on the first attempt are returned as Error; only FlashErrorResponse
            // ever reaches the handlers.
            Result.Error(e)
        } catch (e: Throwable) {
            Result.Error(e)
        }
    }

}
