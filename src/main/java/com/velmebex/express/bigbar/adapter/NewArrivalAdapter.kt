/*
 * A list adapter shows warehouse arrival rows and decides, per row, whether the "not found" action
 * refreshes or removes an item. Each row shows a parcel number and the previous store, colored by
 * its exception flag. For normal rows, the action compares the row's scan time in epoch seconds
 * with now plus TIMEOUT_SECONDS to pick between the refresh and remove callbacks. changeDatas
 * swaps the whole list and redraws.
 */
package com.velmebex.express.bigbar.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.velmebex.express.courier.R
import com.velmebex.express.parcel.data.ArrivalWarehouseData
import kotlinx.android.synthetic.main.item_arrival.view.*
import org.jetbrains.anko.sdk25.coroutines.onClick

class NewArrivalAdapter : BaseAdapter() {
    private var removeClickListener: ((ArrivalWarehouseData) -> Unit)? = null
    private val datas: ArrayList<ArrivalWarehouseData> = ArrayList()
    private var refreshClickListener: ((ArrivalWarehouseData) -> Unit)? = null

    override fun getCount(): Int {
        return datas.size
    }

    override fun getItem(position: Int): Any {
        return datas[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // parent must be non-null whenever a row is inflated, because its context supplies the
        // inflater.
        val view = convertView ?: LayoutInflater.from(parent!!.context).inflate(R.layout.item_arrival, parent, false)
        val data = datas[position]
        // Falls back to pack_no when recent_pno is null or empty.
        view.columnOne.text = if (data.recent_pno.isNullOrEmpty()) data.pack_no else data.recent_pno
        if (data.isException) {
            view.columnOne.setTextColor(view.resources.getColor(com.velmebex.express.update.R.color.color_ff00))
        } else {
            view.columnOne.setTextColor(view.resources.getColor(R.color.color_169b))
        }
        view.columnThree.text = data.previous_store_name
        if (!data.isException) {
            view._not_find_parcel.onClick {
                // With now at 1000 seconds, a scan at 1070 meets 1060 and triggers redraw plus
                // refresh; a scan at 1000 or no scan time leads to remove.
                if (data.scanning_at != null && data.scanning_at!!.toLong() >= System.currentTimeMillis() / 1000 + TIMEOUT_SECONDS) {
                    notifyDataSetChanged()
                    refreshClickListener?.invoke(data)
                } else {
                    removeClickListener?.invoke(data)
                }
            }
            // Disabled while the scan time lies at least TIMEOUT_SECONDS ahead of now
            view._not_find_parcel.isEnabled = data.scanning_at == null || data.scanning_at!!.toLong() < System.currentTimeMillis() / 1000 + TIMEOUT_SECONDS
            view._not_find_parcel.visibility = View.VISIBLE
        } else {
            // INVISIBLE rather than GONE keeps the button's space, so exception rows keep the same
            // column layout.
            view._not_find_parcel.visibility = View.INVISIBLE
        }
        return view
    }

    fun setRemoveClick(listener: ((ArrivalWarehouseData) -> Unit)?) {
        this.removeClickListener = listener
    }

    /**
     * Clears before adding, so the adapter holds exactly the given items in their given order.
     */
    fun changeDatas(data: List<ArrivalWarehouseData>) {
        datas.clear()
        datas.addAll(data)
        notifyDataSetChanged()
    }

    /**
     * Returns the live backing list, and changes made through it show only after the next
     * notifyDataSetChanged.
     */
    fun getMDatas(): ArrayList<ArrivalWarehouseData> {
        return datas
    }

    companion object {
        /**
         * Measured in seconds, to match scanning_at and the millisecond clock divided by 1000.
         */
        const val TIMEOUT_SECONDS: Int = 60
    }
}
