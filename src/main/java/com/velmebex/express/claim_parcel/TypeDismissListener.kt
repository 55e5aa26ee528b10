/*
 * Closes the given bottom dialog when the back text is tapped.
 */
package com.velmebex.express.claim_parcel

import android.view.View
import com.velmebex.widget.dialog.BottomDialog

class TypeDismissListener (
        private val dialog : BottomDialog,

) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
