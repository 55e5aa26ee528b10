package com.velmebex.express.bigbar.courier

/**
 * A singleton no-argument callback whose empty body makes invoking it have no effect.
 */
internal object ToQueryInfoNoOpAction : () -> Unit {
    override fun invoke() {
    }
}
