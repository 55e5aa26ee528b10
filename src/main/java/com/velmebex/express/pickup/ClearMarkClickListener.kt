/*
 * Click handler that dismisses the dialog held in the shared ref, then drops the fragment's chosen
 * mark and clears its tag selection.
 */
package com.velmebex.express.pickup

import android.content.DialogInterface
import android.view.View
import kotlin.jvm.internal.Ref

internal class ClearMarkClickListener(
    private val fragment: PickupCancelMarkFragment,
    private val alertDialog: Ref.ObjectRef<DialogInterface>
) : View.OnClickListener {
    override fun onClick(v: View?) {
        alertDialog.element?.dismiss()
        fragment.markInfo = null
        fragment.clearChoose()
    }
}
