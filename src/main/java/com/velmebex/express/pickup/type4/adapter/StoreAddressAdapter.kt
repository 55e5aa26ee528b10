/*
 * Lists store addresses in a RecyclerView, one row per store, showing the store's name and
 * warehouse number in two TabView fields with a divider line below. changeStoreList replaces the
 * whole list and redraws it. Taps are passed as row positions to the listener set with
 * setClickListener.
 */
package com.velmebex.express.pickup.type4.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.express.courier.R
import com.velmebex.express.task.data.SevenElevenStoreAddress
import com.velmebex.widget.tabview.TabView

class StoreAddressAdapter : RecyclerView.Adapter<StoreAddressAdapter.StoreAddressHolder>() {

    private val storeList = arrayListOf<SevenElevenStoreAddress>()
    /**
     * Null until setClickListener is called, and taps made before then are dropped by the safe
     * call.
     */
    private var listener: OnItemClickListener? = null

    /**
     * Copies datas rather than keeping it, so the caller may change its list afterwards; an empty
     * list leaves no rows.
     */
    fun changeStoreList(datas: List<SevenElevenStoreAddress>) {
        storeList.clear()
        storeList.addAll(datas)
        notifyDataSetChanged()
    }

    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }

    override fun getItemCount() = storeList.size

    fun setClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    override fun onBindViewHolder(holder: StoreAddressHolder, position: Int) {

        // Hides the divider only on the last row: with 3 stores, position 2 gives 2 + 1 == 3 and
        // the line is GONE, while positions 0 and 1 show it. Because changeStoreList rebinds every
        // row, a row that stops being last gets its line back.
        holder.lineView.visibility = if (position + 1 == storeList.size) View.GONE else View.VISIBLE

        // Text is written into each TabView's tvMiddle field.
        holder.addressNameView.tvMiddle.text = storeList[position].name
        holder.addressCodeView.tvMiddle.text = storeList[position].warehouse_no
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StoreAddressHolder {
        return StoreAddressHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_store_address, parent, false)
        )
    }

    inner class StoreAddressHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The !! throws as soon as the holder is created if the layout lacks one of these ids.
         */
        val lineView = itemView.findViewById<View>(R.id.line)!!
        val addressNameView = itemView.findViewById<TabView>(R.id.addressName)!!
        val addressCodeView = itemView.findViewById<TabView>(R.id.shopCode)!!

        init {
            itemView.setOnClickListener {
                // adapterPosition is read at click time, not at bind time, so it follows later
                // list changes. It is RecyclerView.NO_POSITION (-1) while a row is leaving, and
                // such a tap is ignored.
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                listener?.onItemClick(adapterPosition)
            }
        }
    }
}
