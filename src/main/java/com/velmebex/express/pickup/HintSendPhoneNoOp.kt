/*
 * Callback for the SMS-send hint whose invoke does nothing at all.
 */
package com.velmebex.express.pickup

/**
 * 提示短信发送弹框的逻辑
 */
object HintSendPhoneNoOp : () -> Unit {
    override fun invoke() {
    }
}
