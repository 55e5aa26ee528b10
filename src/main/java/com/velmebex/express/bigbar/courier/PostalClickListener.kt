/*
 * Opens a postal code input dialog whose dismiss callback sends the entered code back into the
 * label order fragment.
 */
package com.velmebex.express.bigbar.courier

import android.view.View
import com.velmebex.widget.dialog.PostalInputDialog

class PostalClickListener(private val fragment: LabelOrderFragment): View.OnClickListener {
    override fun onClick(v: View?) {
        PostalInputDialog(fragment._mActivity, PostalInputDismissListener(fragment))
    }
}
