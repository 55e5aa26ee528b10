/*
 * Body sent by PushService.updateToken; device_token is nullable and mutable, while tid is fixed.
 */
package com.velmebex.express.push

import com.velmebex.core.net.RequestData

data class TokenRequestBody(
    var device_token: String?,
    val tid: String
) : RequestData()
