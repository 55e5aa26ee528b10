package com.velmebex.core.net.call

import com.velmebex.core.net.BaseResponse

/**
 * @Description: 未知错误
 */
data class UnknownErrorResponse constructor(

    override var code: Int = -1000,

    override var message: String

) : BaseResponse()
