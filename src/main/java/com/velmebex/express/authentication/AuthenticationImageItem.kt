/*
 * Pairs a local image file name with its upload name and an optional object key.
 */
package com.velmebex.express.authentication

data class AuthenticationImageItem(var fileName: String, val uploadFileName: String, var objectKey: String? = null)
