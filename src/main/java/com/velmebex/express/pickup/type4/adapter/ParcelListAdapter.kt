/*
 * Shows parcels as rows of a RecyclerView, each row giving a parcel's destination postal code,
 * destination phone and label number, plus an optional icon on the right. Callers replace the
 * whole list with setParcelList, which redraws every row. A tap on a row passes the row's current
 * position to the lambda given to the constructor.
 */
package com.velmebex.express.pickup.type4.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.express.courier.R
import com.velmebex.express.task.data.TypeFourParcelListData

class ParcelListAdapter(private val onItemListener: (Int) -> Unit) : RecyclerView.Adapter<ParcelListAdapter.ParcelHolder>() {

    /**
     * This list is public and is read on every bind, so changes made to it outside setParcelList
     * show only after a notify call.
     */
    val parcelList = arrayListOf<TypeFourParcelListData>()

    override fun getItemCount() = parcelList.size

    /**
     * Copies the entries, so later edits to the caller's list do not change the rows;
     * notifyDataSetChanged then rebinds every visible row.
     */
    fun setParcelList(data: ArrayList<TypeFourParcelListData>) {
        parcelList.clear()
        parcelList.addAll(data)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ParcelHolder, position: Int) {
        parcelList[position].apply {
            holder.mDstPostal.text = dstPostal
            holder.mDstPhone.text = dstPhone
            holder.mLabelNumber.text = labelNumber
            // Comparing with true means only a true display shows the icon; every other value
            // hides it with GONE, so it takes no space.
            holder.mRightView.visibility = if (display == true) View.VISIBLE else View.GONE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ParcelHolder {
        return ParcelHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_four_type_parcel, parent, false))
    }

    /**
     * The holder is inner so its click handler can reach onItemListener, and each view is looked
     * up once per holder rather than on each bind.
     */
    inner class ParcelHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var mLabelNumber: TextView = itemView.findViewById(R.id.labelNumber)
        var mDstPhone: TextView = itemView.findViewById(R.id.dstPhone)
        var mDstPostal: TextView = itemView.findViewById(R.id.dstPostal)
        var mRightView: ImageView = itemView.findViewById(R.id.rightView)

        init {
            itemView.setOnClickListener {
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                onItemListener(adapterPosition)
            }
        }
    }
}
