/*
 * Lists parcels in a RecyclerView with a running number, barcode, receiver, weight, province scope
 * and fee per row. The adapter owns its list; addItems appends and updateItems replaces, and both
 * store a state value and refresh every row. A state of 2 hides the edit and delete buttons and
 * the divider, and category 2 blanks the fee. Each holder's click handlers look up the row's
 * current adapter position when tapped and pass that parcel and position to the registered
 * listener.
 */
package com.velmebex.express.bigbar.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.express.courier.R
import com.velmebex.express.task.data.ParcelData
import com.velmebex.express.util.ParcelTextFormatter
import com.velmebex.ids.R.id as ViewIds

class ParcelListAdapter : RecyclerView.Adapter<ParcelListAdapter.ParcelViewHolder>() {

    /**
     * Read on every bind; setting it directly needs a refresh before rows change.
     */
    var mState = 0

    private val items: ArrayList<ParcelData> = ArrayList()

    private var category: Int = 0

    private var listener: OnParcelClickListener? = null

    override fun onBindViewHolder(holder: ParcelViewHolder, position: Int) {
        val item = items[position]

        // Numbers start at one, so position 0 shows No.1; because the number comes from the
        // position, removing a row renumbers the rows after it.
        holder.mItemView.findViewById<TextView>(ViewIds.dataNumber).text = "No." + (position + 1)
        holder.mItemView.findViewById<TextView>(ViewIds.barCode).text = item.pno
        holder.mItemView.findViewById<TextView>(ViewIds.receiverName).text = item.dst_name

        holder.mItemView.findViewById<TextView>(ViewIds.weight).text =
            ParcelTextFormatter.getWeightText(item.exhibition_weight) + "  KG"
        holder.mItemView.findViewById<TextView>(ViewIds.destination).text =
            if (item.same_province) holder.mItemView.context.getString(R.string.in_province) else
                holder.mItemView.context.getString(R.string.out_province)

        // setCategory does not refresh, so a new category shows only on rows bound afterwards.
        holder.mItemView.findViewById<TextView>(ViewIds.priceFee).text =
            if (category == 2) "" else ParcelTextFormatter.getMoneyText(item.store_total_amount)

        holder.mItemView.findViewById<ImageView>(ViewIds.editBar).visibility =
            if (mState == 2) View.GONE else View.VISIBLE
        holder.mItemView.findViewById<ImageView>(ViewIds.deleteBar).visibility =
            if (mState == 2) View.GONE else View.VISIBLE
        holder.mItemView.findViewById<View>(ViewIds.downLine).visibility =
            if (mState == 2) View.GONE else View.VISIBLE
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ParcelViewHolder {
        return ParcelViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_quick_pick, parent, false)
        )
    }

    /**
     * Returns the live list, so edits made through it need a notify call from the caller.
     */
    fun getItems(): ArrayList<ParcelData> {
        return items
    }

    fun addItems(replacementList: List<ParcelData>, state: Int) {
        mState = state
        items.addAll(replacementList)
        notifyDataSetChanged()
    }

    fun updateItems(replacementList: List<ParcelData>, state: Int) {
        mState = state
        items.clear()
        items.addAll(replacementList)
        notifyDataSetChanged()
    }

    /**
     * Swaps in the new parcel at the same index without any notify call, so the row keeps showing
     * the old data until the caller refreshes it.
     */
    fun changeOneData(position: Int, data: ParcelData) {
        items.removeAt(position)
        items.add(position, data)
    }

    fun deleteData(position: Int) {
        items.removeAt(position)
        notifyDataSetChanged()
    }

    /**
     * Removes the first equal parcel; when none matches the list stays the same but rows are still
     * refreshed.
     */
    fun deleteData(data: ParcelData) {
        items.remove(data)
        notifyDataSetChanged()
    }

    inner class ParcelViewHolder(val mItemView: View) : RecyclerView.ViewHolder(mItemView) {
        init {
            mItemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Skips taps that arrive while the row has no position, such as during
                    // removal, since getItems()[NO_POSITION] would index -1.
                    if (adapterPosition == RecyclerView.NO_POSITION) return
                    listener?.apply { itemClick(getItems()[adapterPosition], adapterPosition) }
                }
            })
            mItemView.findViewById<ImageView>(ViewIds.editBar).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    if (adapterPosition == RecyclerView.NO_POSITION) return
                    listener?.apply { editClick(getItems()[adapterPosition], adapterPosition) }
                }
            })
            mItemView.findViewById<ImageView>(ViewIds.deleteBar).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    if (adapterPosition == RecyclerView.NO_POSITION) return
                    listener?.apply { deleteClick(getItems()[adapterPosition], adapterPosition) }
                }
            })
        }
    }

    fun setCategory(category: Int) {
        this.category = category
    }

    fun setOnclickListener(listener: OnParcelClickListener) {
        this.listener = listener
    }

    interface OnParcelClickListener {
        fun itemClick(data: ParcelData, position: Int)
        fun editClick(data: ParcelData, position: Int)
        fun deleteClick(data: ParcelData, position: Int)
    }


}
