/*
 * Confirm handler for a phone-check dialog. With phoneExist true it drops the fragment's mark;
 * otherwise it selects the given mark and refreshes the confirm button. In both cases the dialog
 * in the shared ref is dismissed last.
 */
package com.velmebex.express.pickup

import android.content.DialogInterface
import android.view.View
import com.velmebex.express.configuration.data.ConfigItem
import kotlin.jvm.internal.Ref

internal class MarkConfirmClickListener(
    private val fragment: PickupCancelMarkFragment,
    private val alertDialog: Ref.ObjectRef<DialogInterface>,
    private val phoneExist: Boolean,
    private val mark: ConfigItem?
) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (phoneExist) {
            fragment.markInfo = null
            fragment.clearChoose()
        } else {
            fragment.markInfo = mark
            fragment.judgeSubmit()
        }
        alertDialog.element?.dismiss()
    }
}
