package com.velmebex.core.net

import com.velmebex.core.net.extensions.awaitFlashResponse
import retrofit2.Call

/**
 * A call built by NetWorkService.createCall, awaited for the data type the caller names
 * (`createCall { service.x() }.awaitFlashResponse<Data>()`).
 */
class FlashCall(val call: Call<out BaseResponse>) {

    /**
     * The reply, or null when the call failed (after the usual toast). isSuccess: only a reply
     * whose code is 1 is returned (another code is toasted, null). throwError: a refusal, a network
     * or another failure is thrown to the caller instead of being toasted.
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun <T> awaitFlashResponse(isSuccess: Boolean = false, throwError: Boolean = false): ResponseData<T>? =
        (call as Call<BaseResponse>).awaitFlashResponse(
            toastOnError = isSuccess,
            throwOnUnhandled = throwError,
            throwOnIo = throwError,
            throwOnOther = throwError
        ) as ResponseData<T>?
}
