/*
 * Shows one row per daily fund summary in a RecyclerView, with money texts and rows that show or
 * hide depending on each amount. updateData copies the supplied entries into items and redraws the
 * whole list, and each bind calls FundsViewHolder.initData for its position. Click handlers are
 * attached once when a holder is created and read the item at the holder's current position only
 * when tapped. Each tapped row passes a fixed category number (1 pickup, 2 arrival, 3 COD, 4
 * material) and that day's business_date_text to the listener registered through
 * setOnItemClickListener; with no listener set, taps do nothing.
 */
package com.velmebex.express.funds.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.express.courier.R
import com.velmebex.express.funds.data.NewItemData
import com.velmebex.express.util.ParcelTextFormatter
import com.velmebex.ids.R as ViewIds
import com.velmebex.widget.tabview.TabView
import java.util.ArrayList

class FundsRecyclerAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var mOnItemClickListener: OnItemClickListener? = null

    /**
     * getItemCount, every bind and every click read this list at the moment they run, so
     * updateData is the path that changes it and also triggers a redraw.
     */
    var items = arrayListOf<NewItemData>()

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as FundsViewHolder).initData(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return FundsViewHolder(View.inflate(parent.context, R.layout.item_funds, null))
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        // Only one listener is kept, and a later call replaces the earlier one; holders read it at
        // click time, so it can be set after rows already exist.
        mOnItemClickListener = onItemClickListener
    }

    fun updateData(datas: ArrayList<NewItemData>) {
        // The entries are copied into the adapter's own list, so later changes to the caller's
        // list do not alter what is shown.
        items.clear()
        items.addAll(datas)
        // Redraws every row rather than animating individual changes.
        notifyDataSetChanged()
    }

    inner class FundsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val mItemView: View = itemView

        init {
            // Listeners are attached once per holder, but the position is resolved on each tap, so
            // a recycled holder reports the row it currently shows.
            itemView.findViewById<TabView>(ViewIds.id.arrivalPayMoney).setOnClickListener {
                // NO_POSITION appears while the holder is detached or a data change awaits layout;
                // returning early avoids indexing items with -1.
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                mOnItemClickListener?.onItemClickArrival(
                    2, items[adapterPosition].business_date_text
                )
            }
            mItemView.findViewById<TabView>(ViewIds.id.pickupMoney).setOnClickListener {
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                mOnItemClickListener?.onItemClick(
                    1, items[adapterPosition].business_date_text
                )
            }
            mItemView.findViewById<TabView>(ViewIds.id.codMoney).setOnClickListener {
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                mOnItemClickListener?.onItemClickCod(
                    3, items[adapterPosition].business_date_text
                )
            }
            mItemView.findViewById<TabView>(ViewIds.id.materialMoney).setOnClickListener {
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                mOnItemClickListener?.onItemMaterialList(
                    4, items[adapterPosition].business_date_text
                )
            }
        }

        fun getMItemView(): View = mItemView

        /**
         * Holders are recycled, so every visibility is set both ways on each bind; otherwise a row
         * hidden for an earlier item would stay hidden for this one.
         */
        fun initData(position: Int) {
            mItemView.findViewById<TextView>(ViewIds.id.dayText).text =
                items[position].business_date_text

            mItemView.findViewById<TabView>(ViewIds.id.shouldSubmitMoney).tvMiddle.text =
                ParcelTextFormatter.getMoneyText(items[position].receivable_amount)
            // The receivable and received rows are always shown, with their right icons hidden but
            // still taking up space.
            mItemView.findViewById<TabView>(ViewIds.id.shouldSubmitMoney).ivRight.visibility = View.INVISIBLE
            mItemView.findViewById<TabView>(ViewIds.id.submitMoney).ivRight.visibility = View.INVISIBLE
            mItemView.findViewById<TabView>(ViewIds.id.submitMoney).tvMiddle.text =
                ParcelTextFormatter.getMoneyText(items[position].received_amount)
            // Each optional row and its divider share one test: an amount above zero shows both,
            // while zero or a negative value sets both to GONE. For example, pickup_total_amount 0
            // hides pickupMoney and pickupLine, so that row cannot be tapped.
            mItemView.findViewById<View>(ViewIds.id.pickupLine).visibility =
                if (items[position].pickup_total_amount > 0) View.VISIBLE else View.GONE
            mItemView.findViewById<TabView>(ViewIds.id.pickupMoney).tvMiddle.text =
                ParcelTextFormatter.getMoneyText(items[position].pickup_total_amount)
            mItemView.findViewById<TabView>(ViewIds.id.pickupMoney).visibility =
                if (items[position].pickup_total_amount > 0) View.VISIBLE else View.GONE
            mItemView.findViewById<TabView>(ViewIds.id.arrivalPayMoney).visibility =
                if (items[position].delivery_total_amount > 0) View.VISIBLE else View.GONE
            mItemView.findViewById<View>(ViewIds.id.arrvieLine).visibility =
                if (items[position].delivery_total_amount > 0) View.VISIBLE else View.GONE
            mItemView.findViewById<TabView>(ViewIds.id.codMoney).visibility =
                if (items[position].cod_total_amount > 0) View.VISIBLE else View.GONE

            mItemView.findViewById<View>(ViewIds.id.codLine).visibility =
                if (items[position].cod_total_amount > 0) View.VISIBLE else View.GONE

            mItemView.findViewById<TabView>(ViewIds.id.arrivalPayMoney).tvMiddle.text =
                ParcelTextFormatter.getMoneyText(items[position].delivery_total_amount)
            mItemView.findViewById<TabView>(ViewIds.id.codMoney).tvMiddle.text =
                ParcelTextFormatter.getMoneyText(items[position].cod_total_amount)
            mItemView.findViewById<TabView>(ViewIds.id.materialMoney).tvMiddle.text =
                ParcelTextFormatter.getMoneyText(items[position].material_total_amount)
            mItemView.findViewById<TabView>(ViewIds.id.materialMoney).visibility =
                if (items[position].material_total_amount > 0) View.VISIBLE else View.GONE
            mItemView.findViewById<View>(ViewIds.id.materialLine).visibility =
                if (items[position].material_total_amount > 0) View.VISIBLE else View.GONE
        }
    }

    /**
     * Each method receives the fixed category number of the tapped row and that row's business
     * date text.
     */
    interface OnItemClickListener {
        fun onItemClick(item_category: Int, business: String)

        fun onItemClickArrival(item_category: Int, business: String)

        fun onItemClickCod(item_category: Int, business: String)

        fun onItemMaterialList(item_category: Int, business_date_text: String)
    }
}
