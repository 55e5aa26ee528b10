/*
 * Lists a parcel's route events as a timeline, each row showing the event message with the store
 * name beneath it and the routed_at time formatted as a date. updateData swaps in a new list and
 * redraws, and a row click reaches the registered listener with the RouteData behind that row.
 */
package com.velmebex.express.bigbar.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.express.courier.R
import com.velmebex.express.parcel.data.RouteData
import com.velmebex.express.util.DateTimeUtils

class ParcelRouteAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var items = arrayListOf<RouteData>()
    private var onItemClickListener: RouteItemClickListener? = null

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder.itemView.run {

            val data = items[position]

            findViewById<TextView>(R.id.tvMessage).apply {
                text = "${data.message}\n${data.store_name} "
            }
            findViewById<TextView>(R.id.tvTime).apply {
                text = DateTimeUtils.getStandardDate(data.routed_at.toLong())
            }
            // Row 0 is drawn as the head of the timeline: its connector line is hidden and it gets
            // the litter_rang dot, while every later row shows the line and the gray dot.
            findViewById<View>(R.id.viewline).visibility = if (position == 0) View.GONE else View.VISIBLE
            findViewById<View>(R.id.pointView).apply {
                setBackgroundResource(if (position == 0) R.drawable.litter_rang else R.drawable.litter_rang_gray)
            }

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = RouteViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_route, parent, false))

    inner class RouteViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView.setOnClickListener {
                // adapterPosition is read at click time, so the row's current data is used;
                // NO_POSITION (-1) during a pending layout makes getOrNull return null and the
                // click is ignored.
                val data = items.getOrNull(adapterPosition) ?: return@setOnClickListener
                onItemClickListener?.onItemClick(data, itemView)
            }
        }
    }

    interface RouteItemClickListener {
        fun onItemClick(data: RouteData, view: View?)
    }

    fun setOnItemClickListener(onItemClickListener: RouteItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }

    fun updateData(data: List<RouteData>) {
        items.clear()
        items.addAll(data)
        notifyDataSetChanged()
    }

}
