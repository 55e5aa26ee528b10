/*
 * Reply envelope; message falls back to msg when its own value is empty, so message "" with msg
 * "fail" reads "fail".
 */
package com.velmebex.core.net

import android.text.TextUtils

open class BaseResponse {
    open var code: Int = 0
    open var msg: String = ""
    open var message : String = ""
        get() = if (!TextUtils.isEmpty(field)) field else msg

    var success : Boolean = false
}
