/*
 * Shows PackRouteInfo entries as a timeline in a RecyclerView, one item_route row each, with the
 * first row styled apart from the rest. updateData replaces the whole list. Each view holder
 * reports a click, with the tapped entry and its view, to the listener set through
 * setOnItemClickListener.
 */
package com.velmebex.express.bigbar.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.express.courier.R
import com.velmebex.express.parcel.data.PackRouteInfo
import com.velmebex.express.util.DateTimeUtils

class RouteAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val items = ArrayList<PackRouteInfo>()
    private var mOnItemClickListener: RouteClickListener? = null
    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemView = holder.itemView
        val routeInfo = items[position]
        // The message is the action text, then the remark if it is not null or empty, a line
        // break, and the store name with a trailing space. For example, "Arrived" and "Hub" give
        // "Arrived", a new line, and "Hub ".
        with(itemView) {
            (findViewById<View>(R.id.tvMessage) as TextView).text =
                (routeInfo.route_action_text + (if (routeInfo.remark.isNullOrEmpty()) "" else routeInfo.remark.toString()) + '\n' + routeInfo.store_name + ' ')
            (findViewById<View>(R.id.tvTime) as TextView).text = DateTimeUtils.getStandardDate(routeInfo.routed_at.toLong())
            // Row 0 hides the connecting line and uses the litter_rang dot. Every other row shows
            // the line and the gray dot.
            findViewById<View>(R.id.viewline).visibility = if (position == 0) View.GONE else View.VISIBLE
            findViewById<View>(R.id.pointView).setBackgroundResource(if (position == 0) R.drawable.litter_rang else R.drawable.litter_rang_gray)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.item_route, parent, false)
        return RouteViewHolder(itemView)
    }

    fun setOnItemClickListener(onItemClickListener: RouteClickListener) {
        mOnItemClickListener = onItemClickListener
    }

    fun updateData(data: List<PackRouteInfo>) {
        items.clear()
        items.addAll(data)
        notifyDataSetChanged()
    }

    inner class RouteViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        init {
            itemView.setOnClickListener {
                // The position is read at click time, not bind time, so it follows later updates.
                // NO_POSITION means the holder no longer maps to an entry, and the tap is ignored.
                val pos = adapterPosition
                if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
                val info = items[pos]
                mOnItemClickListener?.onItemClick(info, itemView)
            }
        }
    }

    interface RouteClickListener {
        fun onItemClick(info: PackRouteInfo, view: View?)
    }
}
