/*
 * Stores the entered COD amount on the fragment, shows it in the COD tab, then calls
 * judgeSubmit(true).
 */
package com.velmebex.express.bigbar.courier

import android.widget.TextView
import com.velmebex.ids.R.id as ViewIds
import com.velmebex.widget.dialog.CodInputDialog
import com.velmebex.widget.tabview.TabView

internal class CodDismissListener(private val clickListener: CodClickListener) : CodInputDialog.CodDismissListener {
    override fun onDismiss(cod: Int) {
        with(clickListener.owner) {
            mCodNumber = cod
            // The division is for display only and truncates, so 12345 shows as 123 while
            // mCodNumber keeps 12345.
            view?.findViewById<TabView>(ViewIds.codDisplay)?.tvMiddle?.text =
                (cod / 100).toString()
            judgeSubmit(true)
        }
    }
}
