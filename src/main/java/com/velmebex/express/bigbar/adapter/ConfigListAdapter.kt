/*
 * Shows the text of each ConfigItem as a plain TextView row built in code, with no layout file.
 * getItems hands back the same list the adapter was given, not a copy.
 */
package com.velmebex.express.bigbar.adapter

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.TextView
import com.velmebex.express.configuration.data.ConfigItem

class ConfigListAdapter(private val items: ArrayList<ConfigItem>) : BaseAdapter() {

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): Any = items[position]

    override fun getItemId(position: Int): Long = position.toLong()

    fun getItems(): ArrayList<ConfigItem> {
        return items
    }

    /**
     * A recycled convertView is cast straight to TextView, so every row must come from this
     * method; new rows are 80 px high with 20 px left padding.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View =
        ((convertView ?: TextView(parent!!.context).apply {
            gravity = Gravity.CENTER_VERTICAL
            layoutParams =
                AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 80)
            setPadding(20, 0, 0, 0)
        }) as TextView).apply { text = items[position].text }

}
