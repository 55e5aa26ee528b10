/*
 * Callback that does nothing when invoked, usable as an empty action.
 */
package com.velmebex.express.delivery

internal object DeliveryFragmentLeftClickNoOp : () -> Unit {

    override fun invoke() {
        // Do nothing.
    }
}
