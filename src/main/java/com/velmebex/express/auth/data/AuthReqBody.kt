/*
 * Request body holding one QR token, built on the shared RequestData base.
 */
package com.velmebex.express.auth.data

import com.velmebex.core.net.RequestData

data class AuthReqBody(
    val qrtoken: String
) : RequestData()
