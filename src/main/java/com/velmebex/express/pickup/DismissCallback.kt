/*
 * Dialog dismiss callback that clears the fragment's mark choice, which also hides its confirm
 * button.
 */
package com.velmebex.express.pickup

import android.content.DialogInterface

internal class DismissCallback(
    private val fragment: PickupCancelMarkFragment
) : (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {
        fragment.clearChoose()
    }
}
