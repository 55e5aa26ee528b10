/*
 * On click, builds a COD amount dialog. When that dialog closes, the listener stores the amount on
 * the fragment, shows it and reruns the submit check.
 */
package com.velmebex.express.bigbar.courier

import android.view.View
import com.velmebex.ids.R as ViewIds
import com.velmebex.widget.dialog.CodInputDialog
import com.velmebex.widget.tabview.TabView

class CodDialogClickListener(private val fragment: LabelOrderFragment) : View.OnClickListener {

    override fun onClick(v: View) {
        CodInputDialog(fragment.requireActivity(), object : CodInputDialog.CodDismissListener {
            override fun onDismiss(number: Int) {
                fragment.mCodNumber = number
                // Integer division by 100 is used for display, so 1550 shows as "15"; mCodNumber
                // keeps 1550.
                fragment.requireView().findViewById<TabView>(ViewIds.id.codDisplay).tvMiddle.text = (number / 100).toString()
                fragment.judgeSubmit(true)
            }
        })
    }
}
