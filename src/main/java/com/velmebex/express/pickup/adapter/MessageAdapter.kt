/*
 * Feeds a list view with the SMS template strings read from a resource array, one row per
 * template. getView inflates a row or reuses a recycled one whose ViewHolder sits in the view tag.
 * The holder then fills the row with a 1-based number and the template text at that position. The
 * array is read once when the adapter is built and is also exposed through listMSMTemplates.
 */
package com.velmebex.express.pickup.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.velmebex.core.app.AppContext
import com.velmebex.express.courier.R

class MessageAdapter : BaseAdapter() {
    /**
     * Loaded once at construction; the non-null assertion throws if the resource lookup yields
     * null.
     */
    private val templates: Array<String> = AppContext.applicationContext().resources.getStringArray(R.array.SMS_Templates)!!

    override fun getCount(): Int {
        return templates.size
    }

    override fun getItem(position: Int): Any {
        return templates[position]
    }

    val listMSMTemplates: Array<String>
        get() = templates

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val holder: ViewHolder
        val itemView: View
        if (convertView == null) {
            itemView = LayoutInflater.from(parent!!.context).inflate(
                R.layout.item_message_layout, parent,
                false
            )
            holder = ViewHolder(itemView)
            itemView.tag = holder
        } else {
            itemView = convertView
            holder = (convertView.tag as ViewHolder)
        }
        holder.initData(position)
        return itemView
    }

    inner class ViewHolder(itemView: View) {
        val mItemView: View

        init {
            this.mItemView = itemView
        }

        fun initData(i: Int) {
            val titleView = mItemView.findViewById<TextView>(R.id.messagTitle)
            // Numbering is shifted by one, so position 0 shows "1.".
            titleView.text = "${i + 1}."
            val contentView = mItemView.findViewById<TextView>(R.id.messageContent)
            contentView.text = listMSMTemplates[i]
        }
    }
}
