package com.velmebex.core.net.call

import com.velmebex.core.app.AppContext
import com.velmebex.core.net.BaseResponse
import com.velmebex.core.net.R

/**
 * @Description: 网络错误
 */
data class NetworkErrorResponse constructor(

    override var code: Int = -404,

    override var message: String = AppContext.application()
        .resources.getString(R.string.network_is_unreachable)

) : BaseResponse()
