/*
 * Singleton no-op callback for APIs that require a function argument.
 */
package com.velmebex.express.delivery.basetag

object EmptyCallCallback : () -> Unit{

    override fun invoke() { }

}
