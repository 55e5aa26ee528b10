/*
 * Single-field request holding a non-null login string.
 */
package com.velmebex.express.login.data

data class ImageCodeReqData (

    val login: String
)
