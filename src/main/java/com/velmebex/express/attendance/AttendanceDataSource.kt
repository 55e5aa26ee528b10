/*
 * Turns five attendance-service calls (creating an attendance record, reading attendance status,
 * verifying an image, remittance and photo upload) into suspending methods that each return an
 * AttResult. Each method awaits its call. If the call throws FlashErrorResponse, the method looks
 * in the app config for a SpecifiedNetHandler whose handleCode matches the error's code, and
 * retries the call once through clone when that handler returns true. The outcome is first held in
 * Result and then mapped to AttResult, where Success requires a response code of 1. Every method
 * except imageVerify also shows a toast for a Fail that carries a message, and for any Error.
 * CancellationException is always rethrown, so it never becomes a result.
 */
package com.velmebex.express.attendance

import android.widget.Toast
import com.velmebex.backyard.attendance.R
import com.velmebex.core.app.AppContext
import com.velmebex.core.app.ExpressApplication
import com.velmebex.core.net.ResponseData
import com.velmebex.core.net.SpecifiedNetHandler
import com.velmebex.core.netx.Result
import com.velmebex.core.netx.call.FlashErrorResponse
import com.velmebex.express.attendance.data.AttendanceBody
import com.velmebex.express.attendance.data.ImageVerifyBody
import com.velmebex.express.attendance.data.UploadBody
import com.velmebex.express.attendance.data.WorkAttendance
import com.velmebex.express.core.await
import com.velmebex.express.core.data.AttResult
import com.velmebex.express.msg.data.RemittanceBody
import com.velmebex.express.msg.data.RemittanceRes
import java.io.IOException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeoutException
import javax.inject.Inject
import kotlin.coroutines.cancellation.CancellationException

/**
 * Injectable with an empty constructor; its only state is the lazily built service shared by all
 * five methods.
 */
class AttendanceDataSource @Inject constructor(){

    /**
     * Built by createMService on the first call to any method and reused afterwards, so every
     * request goes through one service instance.
     */
    private val mService by lazy { createMService() }


    /**
     * Posts an attendance body and returns Success only when the server answers with code 1. Any
     * other code, a handled or unhandled error body, or a thrown exception comes back as Fail or
     * Error after the matching toast has been shown.
     */
    suspend fun attendanceCreate(body: AttendanceBody): AttResult<ResponseData<Any>> {
        // The call object is kept in a local so that its request can be passed to a handler and a
        // fresh copy can be cloned for the retry.
        val call = mService.attendance(body)
        val result = try {
            Result.Success(call.await())
        } catch (e: FlashErrorResponse) {
            // Handlers are read from the app config only on this error path, so a successful first
            // attempt never touches them.
            val handlers = AppContext.appConfig().specifiedCodeHandlers()
            if (handlers.isEmpty()) {
                // With no handlers registered the error body goes straight to Fail; if it is not a
                // ResponseData, the safe cast gives null and the Fail carries no data.
                Result.Fail(e.data as? ResponseData<*>)
            } else when (val responseData = e.data as? ResponseData<*>) {
                null -> {
                    Result.Fail(e.data as? ResponseData<*>)
                }
                else -> {
                    // find returns the first handler whose handleCode equals the error's code.
                    // When none matches, the null-safe handle call below yields null, which is not
                    // true, so the code falls through to Fail.
                    val responseDataHandler: SpecifiedNetHandler? = responseData.let {
                        handlers.find { handler -> handler.handleCode == it.code }
                    }
                    // The handler gets the code, the message and the original request, and its
                    // true return value is the only trigger for a retry.
                    if (responseDataHandler?.handle(
                            responseData.code,
                            responseData.message,
                            call.request()
                        ) == true
                    ) {
                        try {
                            // The retry uses a clone of the original call and happens at most
                            // once. Its own FlashErrorResponse goes straight to Fail without
                            // consulting the handlers again, so a handler that keeps returning
                            // true cannot loop.
                            Result.Success(call.clone().await())
                        } catch (ie: FlashErrorResponse) {
                            Result.Fail(ie.data as? ResponseData<*>)
                        } catch (ce: CancellationException) {
                            // Cancellation of the retry is rethrown for the same reason as on the
                            // first attempt, so it reaches the caller's coroutine.
                            throw ce
                        } catch (e: IOException) {
                            Result.Error(e)
                        } catch (t: Throwable) {
                            Result.Error(t)
                        }
                    } else {
                        Result.Fail(responseData)
                    }
                }
            }
        } catch (e: IOException) {
            // IOExceptions from the first attempt become Error; the toast step below then decides
            // on the message by the exception's concrete type.
            Result.Error(e)
        } catch (ce: CancellationException) {
            throw ce
        } catch (t: Throwable) {
            // CancellationException is rethrown above, so a cancelled coroutine propagates the
            // cancellation rather than coming back as Error.
            Result.Error(t)
        }

        // Collapses Result into AttResult. A transport-level Success whose body code is not 1
        // still becomes Fail; for example, a response with code 0 and a message ends up as Fail
        // and that message is toasted.
        val attResult = when (result) {
            is Result.Success -> {
                if (result.data.code == 1) {
                    AttResult.Success(result.data as ResponseData<Any>)
                } else {
                    AttResult.Fail(result.data as ResponseData<Any>)
                }
            }
            is Result.Fail -> {
                AttResult.Fail(result.data as? ResponseData<Any>)
            }
            is Result.Error -> {
                AttResult.Error(result.exception)
            }
        }
        // The Fail toast needs both a ResponseData and a non-null message. A Fail built from a
        // null or non-ResponseData error body shows nothing.
        if (attResult is AttResult.Fail) {
            val responseData = attResult.data?.let { it as ResponseData<*> }
            val msg = responseData?.message
            if (responseData != null && msg != null) {
                Toast.makeText(
                    ExpressApplication.instance().applicationContext,
                    msg,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
        // Error toasts come in two kinds: connectivity exceptions show the localized
        // network-unreachable string, and any other exception shows its own message, or nothing
        // when that message is null.
        if (attResult is AttResult.Error) {
            val context = ExpressApplication.instance().applicationContext
            val exception = attResult.exception
            // These five exception types, including the java.util.concurrent TimeoutException, are
            // grouped as connectivity failures that get the fixed string.
            if (exception is SocketException ||
                exception is UnknownHostException ||
                exception is ConnectException ||
                exception is TimeoutException ||
                exception is SocketTimeoutException
            ) {
                Toast.makeText(
                    context,
                    context.getString(
                        R.string.network_is_unreachable
                    ),
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                if (exception.message != null) {
                    Toast.makeText(
                        ExpressApplication.instance().applicationContext,
                        exception.message,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
        // The toasts are side effects only; the caller receives the same AttResult and can branch
        // on it independently.
        return attResult
    }

    /**
     * Requests attendance status for a position given as longitude and latitude, plus an optional
     * extraInfo flag and an address. The flow of handler lookup, one retry, mapping on code 1 and
     * toasts is the same as in attendanceCreate.
     */
    suspend fun attendanceStatus(
        lon: Double,
        lat: Double,
        extraInfo: Boolean?,
        address: String
    ): AttResult<ResponseData<WorkAttendance>> {
        val call = mService.attendanceStatus(lon, lat, extraInfo, address)
        val result = try {
            Result.Success(call.await())
        } catch (e: FlashErrorResponse) {
            val handlers = AppContext.appConfig().specifiedCodeHandlers()
            if (handlers.isEmpty()) {
                // Generic arguments are erased at runtime, so this cast checks only that the body
                // is a ResponseData; the WorkAttendance payload type is not verified until the
                // data is read.
                Result.Fail(e.data as? ResponseData<WorkAttendance>)
            } else when (val responseData = e.data as? ResponseData<WorkAttendance>) {
                null -> {
                    Result.Fail(e.data as? ResponseData<WorkAttendance>)
                }
                else -> {
                    val responseDataHandler: SpecifiedNetHandler? = responseData.let {
                        // Matching is by exact equality of handleCode and the response code; the
                        // first match in list order wins.
                        handlers.find { handler -> handler.handleCode == it.code }
                    }
                    if (responseDataHandler?.handle(
                            responseData.code,
                            responseData.message,
                            call.request()
                        ) == true
                    ) {
                        try {
                            // This is a single retry with a cloned call, made only after the
                            // matching handler returned true for this response code.
                            Result.Success(call.clone().await())
                        } catch (ie: FlashErrorResponse) {
                            Result.Fail(ie.data as? ResponseData<WorkAttendance>)
                        } catch (ce: CancellationException) {
                            throw ce
                        } catch (e: IOException) {
                            Result.Error(e)
                        } catch (t: Throwable) {
                            Result.Error(t)
                        }
                    } else {
                        Result.Fail(responseData)
                    }
                }
            }
        } catch (e: IOException) {
            Result.Error(e)
        } catch (ce: CancellationException) {
            throw ce
        } catch (t: Throwable) {
            Result.Error(t)
        }

        val attResult = when (result) {
            is Result.Success -> {
                // Code 1 is the only success code; any other value makes the status a Fail, even
                // though the payload was received.
                if (result.data.code == 1) {
                    AttResult.Success(result.data)
                } else {
                    AttResult.Fail(result.data)
                }
            }
            is Result.Fail -> {
                AttResult.Fail(result.data)
            }
            is Result.Error -> {
                AttResult.Error(result.exception)
            }
        }

        // The Fail toast shows the server message; a Fail with null data, where the error body was
        // not a ResponseData, stays silent.
        if (attResult is AttResult.Fail) {
            val responseData = attResult.data?.let { it as ResponseData<*> }
            val msg = responseData?.message
            if (responseData != null && msg != null) {
                Toast.makeText(
                    ExpressApplication.instance().applicationContext,
                    msg,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
        // Connectivity exceptions show the network-unreachable string; others show their own
        // message if present.
        if (attResult is AttResult.Error) {
            val context = ExpressApplication.instance().applicationContext
            val exception = attResult.exception
            if (exception is SocketException ||
                exception is UnknownHostException ||
                exception is ConnectException ||
                exception is TimeoutException ||
                exception is SocketTimeoutException
            ) {
                Toast.makeText(
                    context,
                    context.getString(
                        R.string.network_is_unreachable
                    ),
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                if (exception.message != null) {
                    Toast.makeText(
                        ExpressApplication.instance().applicationContext,
                        exception.message,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }

        // The AttResult is returned after any toast; callers still need to check for Success
        // before they read the WorkAttendance data.
        return attResult
    }

    /**
     * Follows the same request, handler, retry and mapping steps as attendanceCreate but shows no
     * toast for Fail or Error, so any user feedback is left to the caller.
     */
    suspend fun imageVerify(body: ImageVerifyBody): AttResult<ResponseData<Any>> {
        val call = mService.imageVerify(body)
        val result = try {
            Result.Success(call.await())
        } catch (e: FlashErrorResponse) {
            val handlers = AppContext.appConfig().specifiedCodeHandlers()
            if (handlers.isEmpty()) {
                Result.Fail(e.data as? ResponseData<*>)
            } else when (val responseData = e.data as? ResponseData<*>) {
                null -> {
                    Result.Fail(e.data as? ResponseData<*>)
                }
                else -> {
                    val responseDataHandler: SpecifiedNetHandler? = responseData.let {
                        // As elsewhere, when no handler matches the code, the null-safe handle
                        // call makes the condition false and the error body becomes Fail.
                        handlers.find { handler -> handler.handleCode == it.code }
                    }
                    if (responseDataHandler?.handle(
                            responseData.code,
                            responseData.message,
                            call.request()
                        ) == true
                    ) {
                        try {
                            // The single retry after a handler returns true is the only second
                            // attempt; a further error from it is not offered to the handlers
                            // again.
                            Result.Success(call.clone().await())
                        } catch (ie: FlashErrorResponse) {
                            Result.Fail(ie.data as? ResponseData<*>)
                        } catch (ce: CancellationException) {
                            throw ce
                        } catch (e: IOException) {
                            Result.Error(e)
                        } catch (t: Throwable) {
                            Result.Error(t)
                        }
                    } else {
                        Result.Fail(responseData)
                    }
                }
            }
        } catch (e: IOException) {
            Result.Error(e)
        } catch (ce: CancellationException) {
            throw ce
        } catch (t: Throwable) {
            Result.Error(t)
        }


        // The mapped result is returned directly; unlike the other four methods, nothing here
        // touches the UI.
        return when (result) {
            is Result.Success -> {
                // Code 1 maps to Success, and any other code in a received body maps to Fail.
                if (result.data.code == 1) {
                    AttResult.Success(result.data as ResponseData<Any>)
                } else {
                    AttResult.Fail(result.data as ResponseData<Any>)
                }
            }
            is Result.Fail -> {
                AttResult.Fail(result.data as? ResponseData<Any>)
            }
            is Result.Error -> {
                AttResult.Error(result.exception)
            }
        }
    }

    /**
     * Sends a remittance body and returns a RemittanceRes response. The steps are the same as in
     * attendanceCreate, including the toasts for Fail and Error.
     */
    suspend fun remittance(body: RemittanceBody): AttResult<ResponseData<RemittanceRes>> {
        val call = mService.remittance(body)
        val result = try {
            Result.Success(call.await())
        } catch (e: FlashErrorResponse) {
            val handlers = AppContext.appConfig().specifiedCodeHandlers()
            if (handlers.isEmpty()) {
                // The safe cast leaves a null Fail when the error body is not a ResponseData, and
                // that null case skips the Fail toast further down.
                Result.Fail(e.data as? ResponseData<RemittanceRes>)
            } else when (val responseData = e.data as? ResponseData<RemittanceRes>) {
                null -> {
                    Result.Fail(e.data as? ResponseData<RemittanceRes>)
                }
                else -> {
                    val responseDataHandler: SpecifiedNetHandler? = responseData.let {
                        handlers.find { handler -> handler.handleCode == it.code }
                    }
                    // A retry happens only when a handler is found for this code and its handle
                    // call returns true; a null handler or a false return keeps the original error
                    // as Fail.
                    if (responseDataHandler?.handle(
                            responseData.code,
                            responseData.message,
                            call.request()
                        ) == true
                    ) {
                        try {
                            // The cloned call is awaited once more; cancellation is still
                            // rethrown, and other throwables become Error.
                            Result.Success(call.clone().await())
                        } catch (ie: FlashErrorResponse) {
                            Result.Fail(ie.data as? ResponseData<RemittanceRes>)
                        } catch (ce: CancellationException) {
                            throw ce
                        } catch (e: IOException) {
                            Result.Error(e)
                        } catch (t: Throwable) {
                            Result.Error(t)
                        }
                    } else {
                        Result.Fail(responseData)
                    }
                }
            }
        } catch (e: IOException) {
            Result.Error(e)
        } catch (ce: CancellationException) {
            throw ce
        } catch (t: Throwable) {
            Result.Error(t)
        }


        val attResult = when (result) {
            is Result.Success -> {
                // A remittance counts as successful only with code 1; other codes arrive as Fail
                // with the body kept, so the caller can still read its message.
                if (result.data.code == 1) {
                    AttResult.Success(result.data)
                } else {
                    AttResult.Fail(result.data)
                }
            }
            is Result.Fail -> {
                AttResult.Fail(result.data)
            }
            is Result.Error -> {
                AttResult.Error(result.exception)
            }
        }
        // Toasts the server message for Fail when both the body and its message are non-null.
        if (attResult is AttResult.Fail) {
            val responseData = attResult.data?.let { it as ResponseData<*> }
            val msg = responseData?.message
            if (responseData != null && msg != null) {
                Toast.makeText(
                    ExpressApplication.instance().applicationContext,
                    msg,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
        // Connectivity exceptions get the fixed network string; other exceptions show their
        // message, or nothing if it is null.
        if (attResult is AttResult.Error) {
            val context = ExpressApplication.instance().applicationContext
            val exception = attResult.exception
            if (exception is SocketException ||
                exception is UnknownHostException ||
                exception is ConnectException ||
                exception is TimeoutException ||
                exception is SocketTimeoutException
            ) {
                Toast.makeText(
                    context,
                    context.getString(
                        R.string.network_is_unreachable
                    ),
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                if (exception.message != null) {
                    Toast.makeText(
                        ExpressApplication.instance().applicationContext,
                        exception.message,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
        return attResult
    }

    /**
     * Uploads a photo using only the given authToken. The steps are the same as in
     * attendanceCreate, and a successful response carries an UploadBody.
     */
    suspend fun uploadPhoto(authToken: String): AttResult<ResponseData<UploadBody>> {
        val call = mService.uploadPhoto(authToken)
        val result = try {
            Result.Success(call.await())
        } catch (e: FlashErrorResponse) {
            val handlers = AppContext.appConfig().specifiedCodeHandlers()
            if (handlers.isEmpty()) {
                // With an empty handler list no retry is possible, so any FlashErrorResponse ends
                // as Fail at once.
                Result.Fail(e.data as? ResponseData<UploadBody>)
            } else when (val responseData = e.data as? ResponseData<UploadBody>) {
                null -> {
                    Result.Fail(e.data as? ResponseData<UploadBody>)
                }
                else -> {
                    val responseDataHandler: SpecifiedNetHandler? = responseData.let {
                        handlers.find { handler -> handler.handleCode == it.code }
                    }
                    // The original request is passed to the handler so it can act on that request
                    // before the clone is sent again.
                    if (responseDataHandler?.handle(
                            responseData.code,
                            responseData.message,
                            call.request()
                        ) == true
                    ) {
                        try {
                            // This is the only retry; a FlashErrorResponse from it becomes Fail
                            // directly, and an IOException becomes Error.
                            Result.Success(call.clone().await())
                        } catch (ie: FlashErrorResponse) {
                            Result.Fail(ie.data as? ResponseData<UploadBody>)
                        } catch (ce: CancellationException) {
                            throw ce
                        } catch (e: IOException) {
                            Result.Error(e)
                        } catch (t: Throwable) {
                            Result.Error(t)
                        }
                    } else {
                        Result.Fail(responseData)
                    }
                }
            }
        } catch (e: IOException) {
            Result.Error(e)
        } catch (ce: CancellationException) {
            throw ce
        } catch (t: Throwable) {
            Result.Error(t)
        }
        // Code 1 maps to Success; all other codes, handled error bodies and exceptions map to Fail
        // or Error.
        val attResult = when (result) {
            is Result.Success -> {
                if (result.data.code == 1) {
                    AttResult.Success(result.data)
                } else {
                    AttResult.Fail(result.data)
                }
            }
            is Result.Fail -> {
                AttResult.Fail(result.data)
            }
            is Result.Error -> {
                AttResult.Error(result.exception)
            }
        }
        // Toasts the Fail message when the body and its message are non-null; otherwise the Fail
        // passes through silently.
        if (attResult is AttResult.Fail) {
            val responseData = attResult.data?.let { it as ResponseData<*> }
            val msg = responseData?.message
            if (responseData != null && msg != null) {
                Toast.makeText(
                    ExpressApplication.instance().applicationContext,
                    msg,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
        // Error toasts distinguish connectivity exceptions, which get the fixed string, from all
        // others, which show their own message when it is non-null.
        if (attResult is AttResult.Error) {
            val context = ExpressApplication.instance().applicationContext
            val exception = attResult.exception
            if (exception is SocketException ||
                exception is UnknownHostException ||
                exception is ConnectException ||
                exception is TimeoutException ||
                exception is SocketTimeoutException
            ) {
                Toast.makeText(
                    context,
                    context.getString(
                        R.string.network_is_unreachable
                    ),
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                if (exception.message != null) {
                    Toast.makeText(
                        ExpressApplication.instance().applicationContext,
                        exception.message,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
        // Returns the same AttResult after any toast, so callers must still check for Success
        // before using the UploadBody.
        return attResult
    }

    /**
     * The attendance service on the php host (AttendanceServiceProvider).
     */
    private fun createMService(): AttendanceService = AttendanceServiceProvider()
}
