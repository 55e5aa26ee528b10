package com.velmebex.express.bigbar.courier

/**
 * dailePhone 中 rightClick 的空回调
 */
internal object DailePhoneRightClickAction : () -> Unit {
    /**
     * Does nothing; a shared singleton for callers that need an empty callback.
     */
    override fun invoke() {}
}
