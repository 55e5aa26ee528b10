/*
 * Handler for one reply code, given code, message and request in a suspend call.
 */
package com.velmebex.core.net

import okhttp3.Request

interface SpecifiedNetHandler {

    val handleCode: Int

    suspend fun handle(code: Int, message: String?, request: Request) : Boolean?

}
