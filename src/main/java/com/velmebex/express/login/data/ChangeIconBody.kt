/*
 * Single-field request body carrying one non-null image_key string.
 */
package com.velmebex.express.login.data

data class ChangeIconBody(
        val image_key: String
)
