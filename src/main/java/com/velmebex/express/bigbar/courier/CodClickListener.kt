/*
 * Opens a COD input dialog on click, passing a dismiss listener that holds this listener so the
 * entered amount can reach the owner fragment.
 */
package com.velmebex.express.bigbar.courier

import android.view.View
import com.velmebex.widget.dialog.CodInputDialog

internal class CodClickListener(val owner: DeviceLabelOrderFragment) : View.OnClickListener {
    override fun onClick(view: View?) {
        with(owner) {
            CodInputDialog(
                _mActivity,
                CodDismissListener(this@CodClickListener)
            )
        }
    }
}
