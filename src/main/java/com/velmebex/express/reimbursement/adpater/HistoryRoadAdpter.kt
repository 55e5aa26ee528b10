/*
 * Shows a list of history records in a RecyclerView, one row per HistoryData entry. updateData
 * swaps the whole list and redraws, and each bind formats the record's time and message. Every row
 * except the first also shows remark and operator name in an extra section. A tap on a row passes
 * that row's record and view to the listener, if one has been set.
 */
package com.velmebex.express.reimbursement.adpater

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.velmebex.express.courier.R
import com.velmebex.express.reimbursement.HistoryData
import com.velmebex.express.util.DateTimeUtils
import com.velmebex.ids.R as ViewIds

/**
 * 历史行驶里程
 */
class HistoryRoadAdpter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * updateData refills this same list in place and then notifies. Code that changes the list
     * directly must call a notify method itself.
     */
    var items = ArrayList<HistoryData>()
    private var mOnItemClickListener: OnItemClickListener? = null

    interface OnItemClickListener {
        fun onItemClick(item: Any?, view: View?)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // No parent is passed, so the XML layout_width and layout_height of the row root are not
        // applied; RecyclerView gives the row the LayoutManager's default params instead.
        val inflate = View.inflate(parent.context, R.layout.item_history, null)
        return FundsViewHolder(inflate)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemViewHolder = holder as FundsViewHolder
        itemViewHolder.initData(position)
    }

    /**
     * 历史记录item
     */
    inner class FundsViewHolder(val mItemView: View) :
            RecyclerView.ViewHolder(mItemView) {

        init {
            mItemView.setOnClickListener {
                // A tap on a row that has been removed, or is not yet laid out, gives NO_POSITION
                // (-1), and items[-1] would throw.
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                val item = items[adapterPosition]
                if (mOnItemClickListener != null) {
                    mOnItemClickListener!!.onItemClick(item, itemView)
                }
            }
        }

        fun initData(position: Int) {
            val data = items[position]
            // created_at is converted to Long before DateTimeUtils formats it.
            mItemView.findViewById<TextView>(ViewIds.id.tv_data).text = DateTimeUtils.getStandardDate(
                    data.created_at.toLong())
            mItemView.findViewById<TextView>(ViewIds.id.tv_state).text = data.message
            // Rows are recycled, so both branches are needed. A holder that showed ll_add at
            // position 3 and is reused at position 0 would otherwise keep it visible.
            if (position != 0) {
                mItemView.findViewById<LinearLayout>(ViewIds.id.ll_add).visibility = View.VISIBLE
                mItemView.findViewById<TextView>(ViewIds.id.tv_remark).text = data.remark
                mItemView.findViewById<TextView>(ViewIds.id.tv_user).text = data.operator_name

            } else {
                mItemView.findViewById<LinearLayout>(ViewIds.id.ll_add).visibility = View.GONE

            }
        }
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        mOnItemClickListener = onItemClickListener
    }


    /**
     *刷新
     */
    fun updateData(datas: ArrayList<HistoryData>) {
        // The whole list is replaced, and notifyDataSetChanged rebinds every row without item
        // animations.
        items.clear()
        items.addAll(datas)
        notifyDataSetChanged()
    }

}
