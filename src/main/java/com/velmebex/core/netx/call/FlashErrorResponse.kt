/*
 * Throwable carrying a parsed error response body, thrown by the await helpers.
 */
package com.velmebex.core.netx.call

open class FlashErrorResponse(val data: Any?) : Throwable()
