/*
 * Shows a list of ExceptionInfo records in a RecyclerView, each row showing pkg_code and exp_msg.
 * updateData replaces the whole backing list and redraws every row. The inner ViewHolder reads
 * that same items list when a row is tapped and passes the position and record to the one listener
 * set through setClickListener. The listener is read at click time, so it can be set before or
 * after rows are bound.
 */
package com.velmebex.express.bigbar.exception

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.express.courier.R
import com.velmebex.express.parcel.data.ExceptionInfo
import com.velmebex.ids.R.id as ViewIds

class ExceptionAdapter : RecyclerView.Adapter<ExceptionAdapter.ViewHolder>() {

    /**
     * Rows come only from this list, so changing it without calling a notify method leaves the
     * shown rows out of date.
     */
    val items: ArrayList<ExceptionInfo> = arrayListOf()

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_exception, parent, false)
    )

    private var clickListener: OnItemClickListener? = null

    fun setClickListener(itemClickListener: OnItemClickListener) {
        clickListener = itemClickListener
    }

    inner class ViewHolder(val mItemView: View) : RecyclerView.ViewHolder(mItemView) {
        init {
            mItemView.setOnClickListener {
                val position = adapterPosition
                // adapterPosition is NO_POSITION while a row is removed or waiting for layout
                // after notifyDataSetChanged, and indexing items with it would throw.
                if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                clickListener?.onItemClick(position, items[position])
            }
        }
    }

    fun updateData(itemList: List<ExceptionInfo>) {
        items.clear()
        items.addAll(itemList)
        // Rebinds every row without item animations; that is simple because the whole list is
        // replaced.
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        items[position].run {
            holder.mItemView.findViewById<TextView>(ViewIds.barCodeId).run {
                text = pkg_code
            }
            holder.mItemView.findViewById<TextView>(ViewIds.exceptionReason).text = exp_msg
        }
    }

    interface OnItemClickListener {
        fun onItemClick(position: Int, exceptionInfo: ExceptionInfo)
    }
}
