/*
 * Feeds a fixed list of strings to a ListView-style widget, one TextView row per string.
 */
package com.velmebex.express.address.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.velmebex.core.app.ExpressApplication
import com.velmebex.express.courier.R

/**
 * The constructor copies data into mDataList, so later changes to the caller's list do not show
 * here.
 */
class StringListAdapter(data: List<String>) : BaseAdapter() {
    var mDataList = arrayListOf<String>()

    init {
        mDataList.addAll(data)
    }

    override fun getCount(): Int {
        return mDataList.size
    }

    override fun getItem(position: Int): Any {
        return mDataList[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        // A recycled row is reused. Otherwise item_popreim is inflated with the application
        // context and no parent, and its root must be a TextView for the cast below.
        val inflate = convertView ?: View.inflate(ExpressApplication.instance(), R.layout.item_popreim, null)
        (inflate as TextView).text = mDataList[position]
        return inflate

    }

}
