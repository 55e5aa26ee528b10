/*
 * Lists line entries as single text rows and marks entries whose mode is 2 with an "[Extra]"
 * prefix. The given list is copied once in `init`, and nothing replaces it later, so changes to
 * the caller's list never reach the view.
 */
package com.velmebex.express.bigbar.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.velmebex.core.app.ExpressApplication
import com.velmebex.express.courier.R
import com.velmebex.express.parcel.data.LineDataInfo

class LineDataAdapter(data: ArrayList<LineDataInfo>) : BaseAdapter() {
    private val dataList = ArrayList<LineDataInfo>()

    init {
        dataList.addAll(data)
    }

    override fun getCount(): Int {
        return dataList.size
    }

    override fun getItem(position: Int): Any {
        return dataList[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var v = convertView
        if (v == null) {
            // Inflated with the application context rather than the parent's.
            v = LayoutInflater.from(ExpressApplication.instance())
                .inflate(R.layout.item_popreim, parent, false)
        }
        // The root of `item_popreim` must be a TextView, or this cast throws.
        val linename = v as TextView
        linename.text = if (dataList[position].mode == 2) "[Extra]" + dataList[position].name else dataList[position].name
        return v
    }
}
