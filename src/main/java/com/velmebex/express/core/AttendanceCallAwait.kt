package com.velmebex.express.core

import com.velmebex.core.net.ResponseData
import com.velmebex.core.netx.call.await as awaitWithErrorBody
import retrofit2.Call

/**
 * Suspends until the attendance / odometer call finishes and returns its body. A non-2xx
 * response throws com.velmebex.core.netx.call.FlashErrorResponse whose data is the error body
 * parsed as a ResponseData (null when there is none); a transport failure throws its exception.
 */
suspend fun <T> Call<T>.await(): T = awaitWithErrorBody<T, ResponseData<Any?>>()
