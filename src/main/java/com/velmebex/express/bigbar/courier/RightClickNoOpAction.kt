package com.velmebex.express.bigbar.courier

/**
 * A singleton no-argument callback with an empty body, used for call-state events.
 */
internal object RightClickNoOpAction : () -> Unit {
    override fun invoke() {
    }
}
