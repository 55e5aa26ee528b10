/*
 * On click, builds a print action from the pack code shown on the fragment's tab and starts
 * printing within the fragment's lifecycle scope.
 */
package com.velmebex.express.bigbar.courier

import androidx.lifecycle.lifecycleScope
import com.velmebex.ids.R as ViewIds
import com.velmebex.widget.tabview.TabView

class PrintParcelClickListener(private val fragment: DeviceLabelOrderFragment) :
    android.view.View.OnClickListener {
    override fun onClick(v: android.view.View) {
        fragment.lifecycleScope.launchWhenCreated {
            // The action is kept in mPrintAction, so the fragment holds a reference to the running
            // print.
            fragment.mPrintAction = PrintEstimateRemover(
                fragment, fragment.requireView()
                    .findViewById<TabView>(ViewIds.id.packCodeID).tvMiddle.text.toString()
            )
            fragment.mPrintAction?.printWrapper()
        }
    }

}
