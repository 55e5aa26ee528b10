/*
 * Lists parcels not yet picked up in a RecyclerView, showing destination city, destination name
 * and state text for each. Callers replace the contents with updateData and may register an
 * ItemClickListener. Each view holder attaches its click handler once when it is created, and
 * looks up the parcel from its current adapter position at click time.
 */
package com.velmebex.express.pickup.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.express.courier.R
import com.velmebex.express.task.data.UnPickupParcel

/**
 * Describe:未取件订单列表Adapter
 *
 */
class UnPickupAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Public and mutable; updateData clears and refills this same list in place.
     */
    var items = ArrayList<UnPickupParcel>()
    private var onItemClickListener :  ItemClickListener? =null

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
        // The cast holds because onCreateViewHolder builds only UnPickupViewHolder, whatever the
        // view type.
        val viewHolder = holder as UnPickupViewHolder
        viewHolder.initData(i)
    }

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_unpickup, parent, false)
        return UnPickupViewHolder(itemView)
    }

    fun updateData(dates: ArrayList<UnPickupParcel>) {
        items.clear()
        items.addAll(dates)
        // A full refresh, so every visible row is rebound.
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(onItemClickListener: ItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }

    inner class UnPickupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val mItemView: View

        init {
            this.mItemView = itemView
            itemView.setOnClickListener(object :View.OnClickListener{
                override fun onClick(v: View?) {
                    // Clicks that arrive while the row is detached or waiting for a layout pass
                    // have no position and are dropped, which keeps the items lookup in range.
                    if (adapterPosition == RecyclerView.NO_POSITION) return
                    val item =  items[adapterPosition]
                    if (onItemClickListener !=null){
                        onItemClickListener!!.onItemClick(item, mItemView, adapterPosition)
                    }
                }
            })
        }

        fun initData(i: Int) {
            val item =  items[i]
            val dstCityView = mItemView.findViewById<TextView>(R.id.dstCity)
            dstCityView.text = item.dst_city_name
            val dstNameView = mItemView.findViewById<TextView>(R.id.dstName)
            dstNameView.text = item.dst_name
            val stateView = mItemView.findViewById<TextView>(R.id.state)
            stateView.text = item.state_text
        }
    }

    interface ItemClickListener {
        fun onItemClick(parcel: UnPickupParcel?, view: View?, position: Int)
    }
}
