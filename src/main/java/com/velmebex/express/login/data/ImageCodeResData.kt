/*
 * Response pair: a MIME type string and a base64 text payload.
 */
package com.velmebex.express.login.data

data class ImageCodeResData (

        val mime: String,
        val base64: String
)
