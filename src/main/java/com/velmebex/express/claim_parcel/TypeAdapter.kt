/*
 * BaseAdapter that shows each ConfigItem's text in a plain TextView row and reuses rows through a
 * holder kept in the view's tag.
 */
package com.velmebex.express.claim_parcel

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.velmebex.core.app.ExpressConfigHelper
import com.velmebex.express.configuration.data.ConfigItem
import com.velmebex.express.courier.R

class TypeAdapter(dataList: MutableList<ConfigItem>?) : BaseAdapter() {

    /**
     * Copies the given items, so later changes to the caller's list are not seen; a null list
     * gives an empty adapter.
     */
    val data = ArrayList<ConfigItem>().apply {
        dataList?.let { addAll(it) }
    }

    override fun getCount() = data.size

    override fun getItem(position: Int): Any = data[position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var itemView = convertView
        val holder =
                if (null == itemView) {
                    // Inflated with the application context and no parent; the cast requires the
                    // root of item_type to be a TextView.
                    val v = View.inflate(ExpressConfigHelper.getApplicationContext(), R.layout.item_type, null) as TextView
                    itemView = v
                    ViewHolder(v).apply { v.tag = this }
                } else {
                    // A recycled view still carries the holder attached when it was first
                    // inflated.
                    itemView.tag as ViewHolder
                }
        holder.textView.text = data.get(position).text
        return itemView
    }

    class ViewHolder {
        var textView: TextView
        constructor(view: TextView) {
            textView = view
        }
    }

}
