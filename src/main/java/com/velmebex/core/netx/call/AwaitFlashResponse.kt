package com.velmebex.core.netx.call

import com.velmebex.core.net.ResponseData
import retrofit2.Call

/**
 * [await] with the error body read as the app's envelope: a non-2xx reply throws a
 * [FlashErrorResponse] whose data is the ResponseData (code, message) the server sent, which
 * toKitResult reads to pick its code handler.
 */
suspend fun <T> Call<T>.awaitFlashResponse(): T = await<T, ResponseData<Any?>>()
