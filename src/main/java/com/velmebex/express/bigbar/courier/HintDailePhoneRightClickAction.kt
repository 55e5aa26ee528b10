package com.velmebex.express.bigbar.courier

/**
 * hintDailePhone 中 rightClick 的空回调
 */
internal object HintDailePhoneRightClickAction : () -> Unit {
    /**
     * Does nothing; a shared singleton for callers that need an empty callback.
     */
    override fun invoke() {}
}
