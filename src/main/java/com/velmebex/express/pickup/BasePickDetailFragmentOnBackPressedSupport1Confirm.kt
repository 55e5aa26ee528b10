/*
 * Dismisses the dialog held in the outer reference on confirm click, and does nothing while the
 * reference is unset.
 */
package com.velmebex.express.pickup

import android.view.View

internal class BasePickDetailFragmentOnBackPressedSupport1Confirm(private val outer: BasePickDetailFragmentOnBackPressedSupport1) : (View) -> Unit {
    override fun invoke(view: View) {
        outer.dialog.element?.dismiss()
    }
}
