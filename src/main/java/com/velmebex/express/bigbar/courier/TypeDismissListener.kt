/*
 * Moves on to the info input step when the type dialog closes, unless back was pressed.
 */
package com.velmebex.express.bigbar.courier

import android.content.DialogInterface

class TypeDismissListener(private val typeClick: TypeClickListener): DialogInterface.OnDismissListener{
    override fun onDismiss(dialog: DialogInterface?) {
        if (!typeClick.backClicked.element) typeClick.fragment.toInputInfo()
    }
}
