package com.velmebex.express.pickup

/**
 * One shared instance serves wherever a do-nothing callback is expected.
 */
internal object HintSendPhoneLeftClick : () -> Unit {
    // The left button needs no action.
    override fun invoke() {
    }
}
