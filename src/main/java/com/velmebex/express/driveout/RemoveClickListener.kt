/*
 * Handles a tap on a row's remove control. It deletes that row's data from the adapter's list and
 * redraws the list. It then shows the fragment's mCarNumList size in the proof_id tab and
 * recomputes the fragment's enabled state.
 */
package com.velmebex.express.driveout

import android.view.View
import com.velmebex.ids.R.id as ViewIds
import com.velmebex.widget.tabview.TabView

internal class RemoveClickListener(
    screen: OpenCarScanFragment, adapter: OpenCarScanAdapter,
    private val data: UploadData
) : View.OnClickListener {
    private val screen: OpenCarScanFragment
    private val adapter: OpenCarScanAdapter
    override fun onClick(v: View) {
        // The !! throws if the adapter's list is null.
        adapter.mDatas!!.remove(data)
        adapter.notifyDataSetChanged()
        val tabView = screen.requireView()
            .findViewById<View>(ViewIds.proof_id) as TabView
        tabView.tvMiddle.setText(screen.mCarNumList.size.toString())
        screen.refreshEnable()
    }

    init {
        this.screen = screen
        this.adapter = adapter
    }
}
