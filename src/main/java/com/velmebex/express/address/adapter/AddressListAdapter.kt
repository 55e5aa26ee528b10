/*
 * Shows a list of AddressData rows, each with a name, a formatted full address and the postal code
 * on a second line, and reports row taps to one registered listener. Data comes in through
 * updateData, which refills the adapter's own list and redraws every row. Each view holder wires
 * its click once and reads the item by its current position when tapped.
 */
package com.velmebex.express.address.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.express.courier.R
import com.velmebex.express.task.data.AddressData
import com.velmebex.express.util.ParcelTextFormatter
import com.velmebex.express.courier.R.id as ViewIds

class AddressListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Null until setOnItemClickListener is called, so taps made before that are ignored.
     */
    private var mOnItemClickListener: OnAddressItemClickListener? = null
    var items: ArrayList<AddressData> = arrayListOf()

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val addressViewHolder = holder as AddressViewHolder
        holder.itemView.findViewById<TextView>(ViewIds.tvName).text = items[position].name
        // ParcelTextFormatter joins the province, city, district (empty when null) and detail
        // address. The postal code follows after a newline and a space.
        holder.itemView.findViewById<TextView>(ViewIds.tvAddress).text = "${ParcelTextFormatter.getFillAddress(items[position].province_name,
                "${items[position].city_name}", items[position].district_name.orEmpty(), "${items[position].detail_address}")}" +
                "\n ${items[position].postal_code}"
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_choose_address, parent, false)
        return AddressViewHolder(itemView)
    }

    fun setOnItemClickListener(onItemClickListener: OnAddressItemClickListener) {
        mOnItemClickListener = onItemClickListener
    }

    /**
     * Entries are copied into the existing list instead of replacing the reference, and every row
     * is rebound.
     */
    fun updateData(datas : ArrayList<AddressData>) {
        this.items.clear()
        this.items.addAll(datas)
        this.notifyDataSetChanged()
    }

    inner class AddressViewHolder(itemView : View) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView.setOnClickListener {
                val position = adapterPosition
                // NO_POSITION means the holder is not bound to a current row, so indexing items
                // with it would be out of range.
                if (position != RecyclerView.NO_POSITION) {
                    mOnItemClickListener?.onItemClick(items[position], itemView)
                }
            }
        }
    }

    interface OnAddressItemClickListener {
        fun onItemClick(address: AddressData?, view: View?)
    }
}
