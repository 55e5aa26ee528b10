/*
 * Backs an adapter-view list of store search results, where each row shows a short label and the
 * store name. Callers replace the whole list with changeData, which also triggers a redraw. Rows
 * are reused through a holder kept in the view's tag.
 */
package com.velmebex.express.bigbar.keeper.pack.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.velmebex.express.courier.R
import com.velmebex.express.pack.data.SearchStoreReturn
import kotlinx.android.synthetic.main.item_store.view.*

class StoreSearchAdapter : BaseAdapter() {

    private val storeList: ArrayList<SearchStoreReturn> = ArrayList()

    // Replaces the contents rather than appending to them, so passing an empty list clears all
    // rows.
    fun changeData(list: List<SearchStoreReturn>) {
        storeList.clear()
        storeList.addAll(list)
        notifyDataSetChanged()
    }

    // Returns the live backing list, not a copy. Changes made through it are not shown until
    // notifyDataSetChanged runs.
    public fun getItems(): ArrayList<SearchStoreReturn> {
        return storeList
    }

    override fun getCount(): Int {
        return storeList.size
    }

    override fun getItem(position: Int): Any {
        return storeList[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val holder: StoreViewHolder
        var view = convertView
        // Only a fresh row gets inflated and given a holder. A recycled row already carries its
        // holder in the tag.
        if (view == null) {
            view = LayoutInflater.from(parent!!.context).inflate(R.layout.item_store, parent, false)
            holder = StoreViewHolder(view)
            view!!.setTag(holder)
        } else {
            holder = view.tag as StoreViewHolder
        }
        holder.initData(storeList[position])
        return view
    }

    class StoreViewHolder(val itemView: View) {

        fun initData(data: SearchStoreReturn) {
            // Show the tips time in place of the abbreviation when present
            if (data.tips_time != null) {
                itemView.storeAbbreviation.text = data.tips_time
            } else {
                itemView.storeAbbreviation.text = data.abbreviation
            }
            itemView.StoreName.text = data.name
        }
    }

}
