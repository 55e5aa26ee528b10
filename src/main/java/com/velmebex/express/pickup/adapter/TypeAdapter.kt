/*
 * Shows a list of ConfigItem entries as single-line text rows in a list view, each row displaying
 * the item's text. The constructor copies the given list into its own data list, so later
 * additions or removals on the caller's list are not seen. A null list leaves the adapter empty.
 */
package com.velmebex.express.pickup.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.velmebex.core.app.ExpressConfigHelper
import com.velmebex.express.configuration.data.ConfigItem
import com.velmebex.express.courier.R

/**
 * Describe:Category
 *
 */
class TypeAdapter(dataList: List<ConfigItem>?) : BaseAdapter() {
    val data = ArrayList<ConfigItem>()


    init {
        if (dataList != null) {
            data.addAll(dataList)
        }
    }

    override fun getCount(): Int {
        return data.size
    }

    override fun getItem(position: Int): Any {
        return data[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        val holder: ViewHolder
        val itemView: View
        if (convertView == null) {
            // Rows are inflated from the application context with no parent, and the layout root
            // must be a TextView or the cast throws.
            val textview = View.inflate(
                ExpressConfigHelper.getApplicationContext(), R.layout.item_type,
                null
            ) as TextView
            holder = ViewHolder(textview)
            textview.tag = holder
            itemView = textview
        } else {
            itemView = convertView
            holder = (convertView.tag as ViewHolder)
        }

        holder.textView.text = data[position].text
        return itemView
    }

    class ViewHolder(var textView: TextView)
}
