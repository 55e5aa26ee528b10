/*
 * Reply envelope carrying a list; as a data class, equality compares only data.
 */
package com.velmebex.core.net

data class ErrorResponseData(val data: List<Any>) : BaseResponse()
