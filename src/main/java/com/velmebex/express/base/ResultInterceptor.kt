/*
 * Contract for handlers that claim activity results by request code.
 */
package com.velmebex.express.base

import android.content.Intent

/**
 * 用于处理页面跳转返回后的处理，以及拦截
 */
interface ResultInterceptor {
    val requestCodes: List<Int>
    fun dealWith(requestCode: Int, resultCode: Int, data: Intent?)
}
