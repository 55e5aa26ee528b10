/*
 * Lists cancel reasons as text rows from a list of ConfigItem and reports taps to one registered
 * listener. updateData replaces the whole list and redraws it, and the holder reads the adapter's
 * items by position both when binding and when clicked.
 */
package com.velmebex.express.pickup.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.express.configuration.data.ConfigItem
import com.velmebex.express.courier.R
import kotlinx.android.synthetic.main.item_cancel_detail.view.*

class CancelDetailAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var mOnItemClickListener: CancelItemClickListener? = null

    // Read by position in onBindViewHolder and in click handling; changing it directly without a
    // notify call leaves the shown rows out of step with it.
    var items = arrayListOf<ConfigItem>()

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        with(holder as CancelDetailHolder) {
            initData(position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return CancelDetailHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_cancel_detail, parent, false))
    }

    /**
     * 更新数据
     */
    fun updateData(datas: List<ConfigItem>) {
        items.clear()
        items.addAll(datas)
        notifyDataSetChanged()
    }


    inner class CancelDetailHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val mItemView: View = itemView

        init {
            mItemView.setOnClickListener {
                // adapterPosition is NO_POSITION while the row is being removed or is awaiting
                // layout; such taps are dropped so items is never indexed with -1.
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                val cancelReason = items[adapterPosition]
                if (mOnItemClickListener != null) {
                    // The listener gets the clicked view and its position, not the ConfigItem, so
                    // callers look up the item themselves.
                    mOnItemClickListener!!.onItemClick(itemView, adapterPosition)
                }
            }
        }

        fun initData(position: Int) {
            val itemCancel = mItemView.item_cancel
            itemCancel.text = items[position].text
        }
    }


    fun setOnItemClickListener(onItemClickListener: CancelItemClickListener) {
        this.mOnItemClickListener = onItemClickListener
    }

    interface CancelItemClickListener {
        fun onItemClick(view: View?, position: Int)
    }
}
