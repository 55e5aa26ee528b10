/*
 * Shows each PickupData's src_detail_address as a single-line blue TextView row, building views in
 * code instead of inflating a layout. The list is fixed at construction, and this adapter has no
 * method to replace it or to notify changes.
 */
package com.velmebex.express.bigbar.adapter

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.TextView
import com.velmebex.express.task.data.PickupData

class PickupAdapter(val items: List<PickupData>) : BaseAdapter() {

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(i: Int): Any {
        return items.get(i)
    }

    override fun getItemId(i: Int): Long {
        return i.toLong()
    }

    /**
     * Creates a TextView only when none is recycled; the height of 80 and left padding of 20 are
     * raw pixels, not dp.
     */
    override fun getView(i: Int, view: View?, viewGroup: ViewGroup?): View {
        var view2 = view
        if (view2 == null) {
            view2 = TextView(viewGroup!!.context).apply {
                gravity = Gravity.CENTER_VERTICAL
                layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 80)
                setPadding(20, 0, 0, 0)
            }
        }
        // The cast relies on recycled views coming from this adapter, which only ever creates
        // TextViews.
        with(view2 as TextView) {
            text = items[i].src_detail_address
            setTextColor(Color.parseColor("#47a5ec"))
        }
        return view2
    }
}
