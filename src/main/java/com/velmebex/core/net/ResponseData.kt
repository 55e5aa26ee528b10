/*
 * Reply envelope with typed data and a requestId defaulting to empty.
 */
package com.velmebex.core.net

open class ResponseData<T>(
    open val data: T,
    val requestId: String? = "",
) : BaseResponse()
