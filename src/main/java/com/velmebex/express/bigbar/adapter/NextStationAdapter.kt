/*
 * Lists destination stations and passes a tapped station to the onItemListener given to the
 * constructor. After every station it adds one extra footer row, but only when the list is not
 * empty. nextStationChange swaps in a new station list and redraws everything. Footer rows use the
 * same layout as station rows but are never bound, so they show the layout as it was inflated.
 */
package com.velmebex.express.bigbar.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.express.courier.R
import com.velmebex.express.parcel.data.StationInfo

/**
 * @Description: 目的网点配置
 */
class NextStationAdapter(private val onItemListener: (item: StationInfo) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        const val TYPE_ITEM: Int = 0
        const val TYPE_FOOTER: Int = 1
    }

    var mDataList: ArrayList<StationInfo> = ArrayList()

    /**
     * Counts the footer only when there are stations: 3 stations give 4 rows, and an empty list
     * gives 0 rows, so no footer shows.
     */
    override fun getItemCount(): Int = mDataList.run {
        if (size > 0) size + 1 else size
    }

    override fun getItemViewType(position: Int): Int {
        // Any position past the last station is the footer; with 3 stations, position 3 is
        // TYPE_FOOTER.
        return if (position < mDataList.size) TYPE_ITEM else TYPE_FOOTER
    }

    /**
     * 更新目的站集合
     */
    fun nextStationChange(list: List<StationInfo>) {
        mDataList.clear()
        mDataList.addAll(list)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (getItemViewType(position) == TYPE_ITEM && holder is StationViewHolder) {
            holder.setDataToView(mDataList[position])
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_FOOTER -> {
                val footView = LayoutInflater.from(parent.context).inflate(R.layout.item_popreim, parent, false)
                EmptyViewHolder(footView)
            }
            else -> {
                val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_popreim, parent, false)
                StationViewHolder(itemView)
            }
        }
    }

    inner class StationViewHolder(viewItem: View) : RecyclerView.ViewHolder(viewItem) {

        val mViewItem: View = viewItem

        init {
            // Reads adapterPosition at tap time and ignores taps while the row has NO_POSITION,
            // for example during removal.
            viewItem.setOnClickListener {
                val clickPosition = adapterPosition
                if (clickPosition != RecyclerView.NO_POSITION) {
                    onItemListener(mDataList[clickPosition])
                }
            }
        }

        fun setDataToView(data: StationInfo) {
            when (mViewItem) {
                is TextView -> {
                    // Builds the text as the short name, or nothing when it is null or empty,
                    // followed by the name in parentheses, so "A" and "B" give "A(B)" and a
                    // missing short name gives "(B)". Rows whose view is not a TextView are left
                    // unchanged.
                    mViewItem.text = "${if (mDataList[position].next_store_short_name.isNullOrEmpty()) "" else mDataList[position].next_store_short_name}(${mDataList[position].name})"
                }
                else -> {
                }
            }
        }
    }

    inner class EmptyViewHolder(viewItem: View) : RecyclerView.ViewHolder(viewItem)
}
