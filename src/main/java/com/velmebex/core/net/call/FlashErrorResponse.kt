/*
 * Wraps a parsed BaseResponse error body so it can be thrown.
 */
package com.velmebex.core.net.call

import com.velmebex.core.net.BaseResponse

data class FlashErrorResponse constructor(val errorResponse: BaseResponse) : Throwable()
