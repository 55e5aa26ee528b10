package com.velmebex.core.net

/**
 * Callback of a file upload (DeliveredFragment's photo upload): success with the server's answer, an expired login,
 * or an error code with its message. Written from its callers.
 */
abstract class FlashHttpCallBack {
    abstract fun onSuccess(result: String?)
    open fun onTokenInvalid() {}
    abstract fun onError(errorCode: String?, errMsg: String?)
}
