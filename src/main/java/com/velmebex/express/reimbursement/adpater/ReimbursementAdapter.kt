/*
 * Shows reimbursement records in a RecyclerView. updateData replaces the backing list and redraws
 * every row, and each holder fills the time, state, category and amount views from the item at its
 * position. A click is matched to the item under the row at click time and passed to the one
 * registered listener.
 */
package com.velmebex.express.reimbursement.adpater

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.express.courier.R
import com.velmebex.express.reimbursement.ItemReimBursement
import com.velmebex.express.util.DateTimeUtils
import com.velmebex.express.util.ParcelTextFormatter
import com.velmebex.ids.R as ViewIds
import org.jetbrains.anko.textColor

class ReimbursementAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Binding and click handling both read this list. updateData changes it in place, so any
     * outside reference to it sees the new contents.
     */
    var items: ArrayList<ItemReimBursement> = arrayListOf()
    private var mOnItemClickListener: OnItemClickListener?= null

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
       (holder as ReimbursementViewHolder).initData(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = View.inflate(parent.context, R.layout.item_reimbursement,null)
        return ReimbursementViewHolder(view)
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        mOnItemClickListener = onItemClickListener
    }

    /**
     * Clears first and then copies datas, so passing items itself would leave the list empty.
     * notifyDataSetChanged then rebinds every visible row.
     */
    fun updateData(datas: List<ItemReimBursement>) {
        items.clear();
        items.addAll(datas)
        notifyDataSetChanged();
    }

    inner class ReimbursementViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val mItemView = itemView
        init {
            itemView.setOnClickListener(View.OnClickListener {
                // adapterPosition is NO_POSITION when the row is no longer tied to data, for
                // example while it is being removed, and indexing items with it would fail.
                if (adapterPosition == RecyclerView.NO_POSITION) return@OnClickListener
                val bursement = items[adapterPosition]
                mOnItemClickListener?.onItemClick(bursement,itemView)
            })
        }
        fun initData(position: Int) {
            val bursement = items[position]
            val tvTime = mItemView.findViewById<TextView>(ViewIds.id.tv_time);
            tvTime.text = DateTimeUtils.getStandardDate(bursement.created_at.toLong())
            val stateView = mItemView.findViewById<TextView>(ViewIds.id.reimbursement_state)
            stateView.text = bursement.state_text
            // State 1 or 3 is drawn red and every other state black. Both branches set the colour
            // because a recycled holder keeps the colour of the row it showed before.
            if (bursement.state == 1 || bursement.state == 3) {
                mItemView.findViewById<TextView>(ViewIds.id.reimbursement_state).textColor = Color.RED
            }else {
                mItemView.findViewById<TextView>(ViewIds.id.reimbursement_state).textColor = Color.BLACK
            }
            val classesView = mItemView.findViewById<TextView>(ViewIds.id.reimbursement_classess)
            classesView.text = bursement.reimburse_category_text

            val reimburseAmount = bursement.reimburse_amount
            val moneyView = mItemView.findViewById<TextView>(ViewIds.id.tv_money_number)
            moneyView.text = ParcelTextFormatter.getMoneyText(reimburseAmount)

        }

    }

    /**
     * The item arrives typed as Any?, so a receiver has to cast it to ItemReimBursement.
     */
    interface OnItemClickListener {
        fun onItemClick(item: Any?,view: View?)
    }

}
