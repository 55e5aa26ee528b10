/*
 * Login request body: credentials, an image code and its flag, sent as RequestData.
 */
package com.velmebex.express.login.data

import com.velmebex.core.net.RequestData

data class LoginReqData(
    var login: String,
    var password: String,
    var image_code: String,
    var image_code_flag: Boolean
) : RequestData()
