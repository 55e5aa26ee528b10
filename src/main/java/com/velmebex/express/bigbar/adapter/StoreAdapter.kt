/*
 * Backs a ListView of stores, each row showing a store's abbreviation and name. getView inflates
 * item_store only when no recycled view is supplied, keeps a StoreViewHolder in that view's tag,
 * and reuses it to refill recycled rows. changeData swaps the list and notifies the view.
 */
package com.velmebex.express.bigbar.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.velmebex.express.courier.R
import com.velmebex.express.parcel.data.StoreNameAndAbbreviation
import com.velmebex.ids.R.id as ViewIds

class StoreAdapter : BaseAdapter() {

    /**
     * Public and mutable; editing it directly does not call notifyDataSetChanged, unlike
     * changeData.
     */
    val items = arrayListOf<StoreNameAndAbbreviation>()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        val view: View
        val holder: StoreViewHolder

        when (convertView) {
            null -> {
                view = LayoutInflater.from(parent!!.context).inflate(R.layout.item_store, parent, false)
                holder = StoreViewHolder(view)
                view.tag = holder
            }
            else -> {
                view = convertView
                // Every recycled view is expected to come from this adapter, so its tag is a
                // StoreViewHolder; any other tag makes the cast throw.
                holder = view.tag as StoreViewHolder
            }
        }
        holder.initData(items[position])
        return view
    }

    override fun getItem(position: Int): Any {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount() = items.size

    fun changeData(list: List<StoreNameAndAbbreviation>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    class StoreViewHolder(val itemView: View) {
        fun initData(data: StoreNameAndAbbreviation) {

            itemView.findViewById<TextView>(ViewIds.storeAbbreviation).run {
                text = data.abbreviation
            }

            itemView.findViewById<TextView>(ViewIds.StoreName).run {
                text = data.name
            }

        }
    }

}
