/*
 * A no-op callback object that does nothing when invoked.
 */
package com.velmebex.express.bigbar.courier

/**
 * checkNewRules 中使用的空回调
 */
internal object CheckNewRulesAction : () -> Unit {
    override fun invoke() {}
}
