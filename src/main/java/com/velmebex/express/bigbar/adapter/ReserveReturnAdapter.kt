/*
 * Backs a ListView with two text columns per ReserveReturnData: the recent_pno, and the
 * detained-marker category text, sometimes followed by a date. changeData replaces the list and
 * notifies the view.
 */
package com.velmebex.express.bigbar.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.velmebex.express.courier.R
import com.velmebex.express.parcel.data.ReserveReturnData
import com.velmebex.express.util.DateTimeUtils
import com.velmebex.ids.R.id as ViewIds

class ReserveReturnAdapter : BaseAdapter() {

    private val items = arrayListOf<ReserveReturnData>()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        var view = convertView

        when (view) {
            null -> {
                view = LayoutInflater.from(parent!!.context).inflate(R.layout.item_reserve, parent, false)
            }
        }
        // Views are looked up by id on every call, since no holder is kept in the view's tag.
        view!!.findViewById<TextView>(ViewIds.columnOne).text = items[position].recent_pno

        // A "-" and the formatted change_time are appended only for category 14 with a non-null
        // change_time; every other row shows just the category text.
        view.findViewById<TextView>(ViewIds.columnTwo).text = "${items[position].detained_marker_category_text}${if (items[position].change_time != null && items[position].detained_marker_category == 14) "-${DateTimeUtils.getStandardDate(items[position].change_time!!)}" else ""}"
        return view
    }

    override fun getItem(position: Int): Any {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount() = items.size

    fun changeData(data: ArrayList<ReserveReturnData>) {
        items.clear()
        items.addAll(data)
        notifyDataSetChanged()
    }

}
