/*
 * A singleton no-argument callback with an empty body, passed to customerClaimDialog.
 */
package com.velmebex.express.bigbar.courier

internal object CustomerClaimDismissAction : () -> Unit {
    override fun invoke() {
    }
}
