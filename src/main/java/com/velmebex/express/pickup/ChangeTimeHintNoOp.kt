/*
 * Callback for the change-time hint whose invoke does nothing at all.
 */
package com.velmebex.express.pickup

/**
 * 修改时间dialog 的提示
 */
object ChangeTimeHintNoOp : () -> Unit {
    override fun invoke() {}
}
