/*
 * Reply envelope whose data list may be null; equality compares only data.
 */
package com.velmebex.core.net

data class ResponseListData<T>(
    val data: List<T>?
) : BaseResponse()
